/*
 * Subclass adding no members, so it behaves exactly like ICalendarServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.ICalendarServlet;

public class ICalendarPublishServlet extends ICalendarServlet {
}
