/*
 * Empty subclass that inherits all behaviour from the imported UserRegisterServlet class.
 */
package com.valnorel.servlets;

public class UserRegisterServlet extends com.welrelor.freedom.servlet.UserRegisterServlet
{
}
