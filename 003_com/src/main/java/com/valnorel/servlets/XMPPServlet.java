/*
 * SessionServlet unchanged except for a public static active flag, false by default.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.session.SessionServlet;

public class XMPPServlet extends SessionServlet {

	public static boolean active;
}
