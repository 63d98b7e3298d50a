/*
 * Subclass whose only change is returning a fixed JSP path from getLoginPage for the abstract base
 * to use.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.AbstractLoginServlet;

public class LoginServlet extends AbstractLoginServlet
{
	protected String getLoginPage()
	{
		return "/jsp/original/Login.jsp";
	}
}
