/*
 * Names a servlet that inherits everything from ICalendarServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.ICalendarServlet;

public class ICalendarPublishServlet extends ICalendarServlet {

}
