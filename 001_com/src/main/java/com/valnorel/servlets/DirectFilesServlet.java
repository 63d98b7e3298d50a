/*
 * Empty subclass that inherits all behaviour from the imported DirectFilesServlet class.
 */
package com.valnorel.servlets;

public class DirectFilesServlet extends com.welrelor.freedom.directfiles.DirectFilesServlet
{
}
