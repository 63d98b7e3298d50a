/*
 * Repeats its body once for each of the seven weekdays, exposing the day number and the day name
 * as page attributes, with the name formatted by the pattern in the session locale. doStartTag
 * places the calendar on the first day, and doAfterBody copies each evaluated body to the
 * enclosing writer and then steps one day on. doEndTag restores the defaults.
 */
package com.welrelor.util.jsp.tags;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class WDayListTag extends BodyTagSupport {
	String pattern = "EEEE";
	DateFormat df;
	Calendar cal;
	int index;
	boolean startMonday = false;
	
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			JspWriter o = getPreviousOut();
			body.writeOut(o);
		} catch (Exception ex) {
			throw new JspTagException("WDayListTei: " + ex.getMessage());
		}
		body.clearBody();
		if (index >= 6) {
			return SKIP_BODY;
		} else {
			// index goes up before the +1, so from index 0 the value becomes 2; the body runs for
			// indexes 0 to 6, giving values 1 to 7.
			pageContext.setAttribute(WDayListTei.VALUE, new Integer(++index + 1));
			cal.add(Calendar.DAY_OF_WEEK, 1);
			String day = df.format(cal.getTime());
			pageContext.setAttribute(WDayListTei.NAME, day);
			return EVAL_BODY_TAG;
		}
	}
	
	public int doStartTag() throws JspException {
		try {
			index = 0;
			pageContext.setAttribute(WDayListTei.VALUE, new Integer(index + 1));
			cal = Calendar.getInstance();
			// falls back to English when no locale is stored in the session
			Locale locale = (Locale) pageContext.getSession().getAttribute("I18nTag_Locale");
			if (locale == null) locale = Locale.ENGLISH;
			df = new SimpleDateFormat(pattern, locale);
			// Moves to the Sunday or Monday of the calendar's current week, and doAfterBody adds
			// one day at a time from there.
			cal.set(Calendar.DAY_OF_WEEK, startMonday ? Calendar.MONDAY : Calendar.SUNDAY);
			String day = df.format(cal.getTime());
			pageContext.setAttribute(WDayListTei.NAME, day);
			return EVAL_BODY_TAG;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException("WDayListTei: " + ex.getMessage());
		}
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	public void setWeekstart(String value){
		// Only "1" selects Monday; a null value throws.
		startMonday = value.equals("1");
	};
	
	public void setPattern(String value) {
		pattern = value;
	}
	
	private void reset() {
		cal = null;
		df = null;
		index = 0;
		pattern = "EEEE";
	}
}
