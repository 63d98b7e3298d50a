/*
 * Empty subclass that takes all its behaviour from the imported ServerServlet class.
 */
package com.valnorel.servlets;

public class MainServlet extends com.welrelor.freedom.bootstrap.ServerServlet
{
}
