/*
 * Empty subclass that inherits all behaviour from the imported MicroServlet class.
 */
package com.valnorel.servlets;

public class MicroServlet extends com.welrelor.freedom.servlet.MicroServlet
{
}
