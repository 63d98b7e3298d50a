/*
 * Adds nothing to the inherited library download servlet; all of its behavior comes from the
 * superclass.
 */
package com.valnorel.jsp;

public class DownloadServlet extends com.welrelor.freedom.web.DownloadServlet {

}
