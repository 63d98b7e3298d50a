/*
 * ActionServlet subclass that adds nothing and inherits all its behaviour.
 */
package com.valnorel.jsp;

import com.welrelor.freedom.web.ActionServlet;

public class DownloadServlet extends ActionServlet {

}
