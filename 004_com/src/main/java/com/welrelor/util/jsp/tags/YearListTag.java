/*
 * A body tag that repeats its body once for each year from start to stop inclusive. Each pass sets
 * the year as a string in a page attribute named by labels[1]. Setter values whose magnitude is
 * below 20 are taken as offsets from the current year. doStartTag publishes start, and each
 * doAfterBody flushes the buffered body outward, then publishes the next year or ends. doEndTag
 * restores the raw defaults and a fresh calendar.
 */
package com.welrelor.util.jsp.tags;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class YearListTag extends BodyTagSupport {
	int start = -2, stop = 6, current, now;
	Calendar cal = Calendar.getInstance();
	private void reset() {
	   start=-2;
	   stop=6;
	   current=0;
	   // now is read from the old calendar before it is replaced, so it reflects the construction
	   // or the previous reset.
	   now=cal.get(Calendar.YEAR);
	   cal=Calendar.getInstance();
	}
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	public YearListTag() {
		now = cal.get(Calendar.YEAR);
	}
	private int convert(int n) {
		// setStart(-2) gives now-2 and setStop(6) gives now+6, while setStart(500) stays 500. The
		// defaults set in reset do not pass through here.
		if (Math.abs(n) < 20)
			n += now;
		return n;
	}
	public void setStart(int n) {
		start = convert(n);
	}
	public void setStop(int n) {
		stop = convert(n);
	}
	public int doStartTag() throws JspException {
		try {
			current = start;
			// Post-increment leaves current holding the next year to show.
			pageContext.setAttribute(labels[1], Integer.toString(current++));
			return EVAL_BODY_TAG;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new JspTagException(labels[0] + e.getMessage());
		}
	}
	public int doAfterBody() throws JspTagException {
		BodyContent bc = getBodyContent();
		try {
			bc.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException(labels[0] + e.getMessage());
		}
		// Clearing the buffer keeps each pass's output from being written again on later passes.
		bc.clearBody();
		// With start 5 and stop 7, the body shows 5, 6 and 7, and current reaches 8 before
		// stopping. If start exceeds stop, the body still runs once.
		if (current > stop)
			return SKIP_BODY;
		pageContext.setAttribute(labels[1],
		 Integer.toString(current++));
		return EVAL_BODY_TAG;
	}
	private static String[] labels = new String[]{
		decode(toChars("")),
		decode(toChars("")),
	};

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x56;
		return chars;
	}

	// Decodes an encoded string literal
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 86;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
