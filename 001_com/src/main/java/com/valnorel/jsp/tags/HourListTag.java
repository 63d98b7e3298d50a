package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Iterating tag, providing values of hours to the client.
 * The variables are the following:
 *   Integer hourlist_number - the current hour (numeric representation)
 *   Date hourlist_time - the Date object representing the current hour
 * The hours run from "from" to "to" inclusive.
 */
public class HourListTag extends BodyTagSupport {

	/**
	 * Default range is 0 to 23 inclusive. doEndTag restores these values, so a reused handler
	 * without from/to attributes covers the full day again.
	 */
	int stop = 23;
	int start = 0;

	int index;

	public int doAfterBody() throws JspTagException {
		BodyContent bc = getBodyContent();
		try {
			bc.writeOut(getPreviousOut());
			bc.clearBody();

			// The index is advanced before the check because stop is inclusive. For example,
			// from=8 and to=10 runs the body for 8, 9 and 10.
			index++;
			if (index > stop) {
				return SKIP_BODY;
			}

			out();

			return EVAL_BODY_BUFFERED;
		} catch (Throwable t) {
			throw new JspTagException("HourListTag: " + t.getMessage());
		}
	}

	private void out() throws Exception {
		pageContext.setAttribute(HourListTei.NUMBER, new Integer(index));

		Calendar c = CalendarServlet.buildCalendar(pageContext.getSession());
		// Only hour, minute and second are set. The date and milliseconds come from the calendar
		// returned for the session.
		c.set(Calendar.HOUR_OF_DAY, index);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		pageContext.setAttribute(HourListTei.TIME, c.getTime());
	}

	/**
	 * The first hour is published before the body runs. If from is greater than to, the body still
	 * runs once with the from value.
	 */
	public int doStartTag()
		throws JspException {

		try {
			index = start;

			out();

			return EVAL_BODY_BUFFERED;
		} catch(Throwable ex) {
			ex.printStackTrace();
			throw new JspTagException("HourListTag: " + ex.getMessage());
		}
	}

	public void setTo(int to) {
		stop = to;
	}

	public void setFrom(int from) {
		start = from;
	}

	public int doEndTag() throws JspException {
		start = 0;
		stop = 23;
		return EVAL_PAGE;
	}
}
