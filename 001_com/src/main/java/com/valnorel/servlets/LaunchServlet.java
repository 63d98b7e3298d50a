/*
 * Empty subclass that inherits all behaviour from the imported LaunchServlet class.
 */
package com.valnorel.servlets;

public class LaunchServlet extends com.welrelor.freedom.servlet.LaunchServlet
{
}
