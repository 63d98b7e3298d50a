/*
 * Builds a single calendareventcompose_linkupdate URL that sends Action UpdateEvent to the
 * calendar servlet. Its IDFolder is joined by joinContents from the Calendar_Calendars attribute.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.tagext.TagSupport;

public class CalendarEventComposeTag extends TagSupport {

    public CalendarEventComposeTag() {
    }

    public int doStartTag() {
	ServletUrlBuilder sub = new WapUrlBuilder(this, pageContext);

	sub.setServletName(CalendarServlet.servletName);
	// Only the parameters named in CalendarServlet.PARAM_NAMES are kept before IDFolder and Action
	// are set.
	sub.retainParameters(CalendarServlet.PARAM_NAMES);

	SharedCalendar cda[] = (SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars");

	String bla = CalendarServlet.joinContents(cda);

	sub.setParameter("IDFolder", bla);
	sub.setParameter("Action", "UpdateEvent");
	pageContext.setAttribute("calendareventcompose_linkupdate", sub.buildUrl());

	// There is no catch block, so any runtime failure reaches the page unwrapped.
	return EVAL_BODY_INCLUDE;
    }

}
