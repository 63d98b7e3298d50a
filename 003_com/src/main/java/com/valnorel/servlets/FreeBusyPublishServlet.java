/*
 * Subclass adding no members, so it behaves exactly like FreeBusyServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.FreeBusyServlet;

public class FreeBusyPublishServlet extends FreeBusyServlet {
}
