/*
 * Names a servlet that inherits everything from FreeBusyServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.FreeBusyServlet;

public class FreeBusyPublishServlet extends FreeBusyServlet {
}
