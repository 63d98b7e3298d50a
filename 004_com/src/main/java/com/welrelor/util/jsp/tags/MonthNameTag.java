/*
 * Prints the name of one month, chosen by a 0-based index and formatted with a pattern (a fixed
 * default when unset) and the session's locale or English. setIndex passes its argument through
 * BpathGetter.replaceBpath and parses the result as an int. doStartTag builds a Calendar on day 1
 * of that month, formats it and writes it out. doEndTag resets index and pattern.
 */
package com.welrelor.util.jsp.tags;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MonthNameTag extends TagSupport {

	static {
		encodedStrings = new String[] {
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey(""))
		};
	}

	private static String[] encodedStrings;

	int num;
	String pattern;

	private void reset() {
		num = 0;
		pattern = null;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public void setIndex(Object num) {
		// Uses pageContext, which the JSP lifecycle sets before attribute setters run. A
		// non-integer result throws NumberFormatException here, outside doStartTag's catch.
		this.num = Integer.parseInt(BpathGetter.replaceBpath(pageContext, num).toString());
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int doStartTag() throws JspException {
		try {
			Calendar cal = Calendar.getInstance();

			Locale locale = (Locale) pageContext.getSession().getAttribute(encodedStrings[2]);
			if (locale == null) {
				locale = Locale.ENGLISH;
			}

			if (pattern == null) {
				pattern = encodedStrings[0];
			}

			SimpleDateFormat df = new SimpleDateFormat(pattern, locale);

			// Day 1 first, so that setting a shorter month cannot roll over into the next one.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// MONTH is 0-based, so 0 is January. With the lenient default Calendar, 12 wraps to
			// January of the next year and -1 to December of the previous one.
			cal.set(Calendar.MONTH, num);

			String fmtDate = df.format(cal.getTime());
			pageContext.getOut().print(fmtDate);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new JspException(encodedStrings[1] + e);
		}
		return SKIP_BODY;
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= '\u0014';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? 'R' : i % 5 == 1 ? '\r' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '\u0014');
		}
		return new String(chars).intern();
	}
}
