/*
 * Repeats its body once per year from start to stop inclusive, exposing each year as a String page
 * attribute. Values of magnitude under 20 count from the current year, so with current year Y the
 * defaults give Y-2 through Y+6, which is nine passes.
 */
package com.welrelor.util.jsp.tags;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class YearListTag extends BodyTagSupport 
{
	int stop = 6;
	int start = -2;
	int now;
	int current;
	
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			JspWriter o = getPreviousOut();
			body.writeOut(o);
		} catch (Exception ex) {
			throw new JspTagException("YearListTag: " + ex.getMessage());
		}
		body.clearBody();
		// current already points past the exposed year, so this test ends the loop once stop has
		// been shown; if stop is below start, the body still runs once.
		if (current > stop) {
			return SKIP_BODY;
		} else {
			pageContext.setAttribute(YearListTei.VALUE, Integer.toString(current++));
			return EVAL_BODY_TAG;
		}
	}
	
	public int doStartTag() throws JspException {
		try {
			// relative years are converted here, so a pooled handler follows a change of year
			now = Calendar.getInstance().get(Calendar.YEAR);
			start = convert(start);
			stop = convert(stop);
			current = start;
			pageContext.setAttribute(YearListTei.VALUE, Integer.toString(current++));
			return EVAL_BODY_TAG;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new JspTagException("YearListTag: " + ex.getMessage());
		}
	}
	
	public void setStop(int value) {
		stop = value;
	}
	
	public void setStart(int value) {
		this.start = value;
	}
	
	// values below 20 in magnitude are taken relative to the current year
	private int convert(int value) {
		return Math.abs(value) < 20 ? now + value : value;
	}
	
	public YearListTag() {
		super();
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	private void reset() {
		// Brings back the relative defaults, since doStartTag overwrote start and stop with
		// absolute years.
		start = -2;
		stop = 6;
		current = 0;
	}
}
