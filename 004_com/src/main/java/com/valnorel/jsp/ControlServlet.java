/*
 * Exposes ControlServletBase under this package and adds one public static int field, retryCount,
 * shared by every instance.
 */
package com.valnorel.jsp;

import com.welrelor.freedom.web.ControlServletBase;

public class ControlServlet extends ControlServletBase {
	public static int retryCount;
}
