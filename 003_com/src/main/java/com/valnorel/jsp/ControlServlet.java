/*
 * DispatchServlet subclass that adds only a public static enabled flag, which starts false.
 */
package com.valnorel.jsp;

import com.welrelor.freedom.web.DispatchServlet;

public class ControlServlet extends DispatchServlet {

	public static boolean enabled = false;
}
