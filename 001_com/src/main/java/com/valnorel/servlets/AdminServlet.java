/*
 * Empty subclass that inherits all behaviour from the imported AdminServlet class.
 */
package com.valnorel.servlets;

public class AdminServlet extends com.welrelor.freedom.bootstrap.AdminServlet
{
}
