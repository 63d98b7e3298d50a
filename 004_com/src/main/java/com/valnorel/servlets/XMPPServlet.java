/*
 * Declares a servlet that inherits TunnelServlet and adds one public static int field.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.server.session.TunnelServlet;

public class XMPPServlet extends TunnelServlet {

	public static int pending2;
}
