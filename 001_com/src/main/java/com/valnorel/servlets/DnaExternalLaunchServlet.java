/*
 * Empty subclass that inherits all behaviour from the imported DnaExternalLaunchServlet class.
 */
package com.valnorel.servlets;

public class DnaExternalLaunchServlet extends com.welrelor.freedom.servlet.DnaExternalLaunchServlet
{
}
