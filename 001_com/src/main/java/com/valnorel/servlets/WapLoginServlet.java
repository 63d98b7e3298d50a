/*
 * Empty subclass that inherits all behaviour from the imported WapLoginServlet class.
 */
package com.valnorel.servlets;

public class WapLoginServlet extends com.welrelor.freedom.web.WapLoginServlet
{
}
