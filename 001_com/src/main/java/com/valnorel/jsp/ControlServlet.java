package com.valnorel.jsp;

import com.welrelor.freedom.web.ControllerServlet;

/**
 * Adds no behaviour; all handling is inherited from ControllerServlet.
 */
public class ControlServlet extends ControllerServlet {

	/**
	 * The path that the web resources (themes, scripts) are served under when it is not this
	 * application's own; null while none is set. The newer servers' tags and filters read it.
	 */
	public static String basePath;
}
