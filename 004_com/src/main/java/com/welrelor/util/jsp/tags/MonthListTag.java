/*
 * Repeats its body twelve times, once per calendar month. doStartTag sets up a Calendar on day 1
 * and a SimpleDateFormat built from the pattern and the session locale, English when none is
 * stored. It then publishes the 1-based month number and the formatted month as page attributes.
 * Each doAfterBody writes out the buffered body, advances index and refreshes both attributes
 * until index reaches 11. index, cal and df carry state between these calls and are cleared in
 * doEndTag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MonthListTag extends BodyTagSupport {

	static {
		encodedStrings = new String[] {
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey(""))
		};
	}

	private static String[] encodedStrings;

	/**
	 * Default pattern, restored by reset so a reused handler does not keep a pattern from an
	 * earlier use.
	 */
	String pattern = encodedStrings[0];
	int index;
	Calendar cal;
	DateFormat df;

	private void reset() {
		pattern = encodedStrings[0];
		index = 0;
		df = null;
		cal = null;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException {
		boolean logFlag;
		logFlag = BpathGetter.flag;

		try {
			// index is set back to 0 and the attribute holds index+1, so January is published as
			// "1".
			pageContext.setAttribute(encodedStrings[2], Integer.toString((index = 0) + 1));

			cal = Calendar.getInstance();

			Locale locale = (Locale) pageContext.getSession().getAttribute(encodedStrings[4]);
			if (locale == null) {
				locale = Locale.ENGLISH;
			}

			df = new SimpleDateFormat(pattern, locale);

			// Day 1 is set before the month so a shorter month never rolls over: on the 31st,
			// setting February would otherwise land in March.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, index);

			String fmtDate = df.format(cal.getTime());
			pageContext.setAttribute(encodedStrings[3], fmtDate);

		} catch (Throwable e) {
			e.printStackTrace();
			throw new JspTagException(encodedStrings[1] + e.getMessage());
		}
		if (AbstractLogger.level != 0) BpathGetter.flag = !logFlag;
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			body.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException(encodedStrings[1] + e.getMessage());
		}
		// Clearing the buffer stops one pass's output from being written again on the next pass.
		body.clearBody();
		// index runs 0..11 and December is published as "12". The check after that pass returns
		// SKIP_BODY, for 12 body evaluations in all.
		if (index < 11) {
			pageContext.setAttribute(encodedStrings[2], Integer.toString(++index + 1));
			cal.set(Calendar.MONTH, index);
			String fmtDate = df.format(cal.getTime());
			pageContext.setAttribute(encodedStrings[3], fmtDate);
			return EVAL_BODY_BUFFERED;
		}
		else {
			return SKIP_BODY;
		}
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? '-' : i % 5 == 1 ? 'l' : i % 5 == 2 ? '1' : i % 5 == 3 ? 14 : 0x1d);
		}
		return new String(chars).intern();
	}
}
