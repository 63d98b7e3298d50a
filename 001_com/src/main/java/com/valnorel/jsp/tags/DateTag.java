/*
 * Exposes the day of month, month and year of the calendar CalendarServlet builds for the session,
 * as the page attributes named in DateTei, then evaluates the body. The month comes from
 * Calendar.MONTH, so it is zero-based: January is 0.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DateTag extends TagSupport{	  
	public int doStartTag() throws JspException {
		try {		
			Calendar c = CalendarServlet.buildCalendar(pageContext.getSession());
			pageContext.setAttribute(DateTei.DAYOFMONTH ,new Integer(c.get(Calendar.DAY_OF_MONTH)));
			pageContext.setAttribute(DateTei.MONTH ,new Integer(c.get(Calendar.MONTH)));
			pageContext.setAttribute(DateTei.YEAR ,new Integer(c.get(Calendar.YEAR)));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException("DateTag: "+ ex.getMessage());
		}

		return EVAL_BODY_INCLUDE;
	}		  
}
