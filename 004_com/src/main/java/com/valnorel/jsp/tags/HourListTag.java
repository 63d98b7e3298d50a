/*
 * A body tag that repeats its body once per hour from start to stop inclusive, 0 to 23 by default.
 * Before each pass, out() publishes the hour number and a Date taken from the session's calendar
 * with the hour set and the minutes and seconds zeroed. doAfterBody writes the buffered body to
 * the enclosing writer, clears the BpathGetter cache and moves to the next hour. For example,
 * from=8 and to=10 run the body three times, with 8, 9 and 10.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Returns all the hours of a day: 0:00-23:00
 *
 */
public class HourListTag extends BodyTagSupport {

	/**
	 * Current hour of the loop; it starts at start and goes up by one per pass.
	 */
	int index;
	int start;
	/**
	 * Inclusive upper bound; defaults to 23 and is put back to 23 by doEndTag.
	 */
	int stop = 23;

	/**
	 * Puts the default range back, so a reused instance without from or to attributes covers the
	 * whole day again.
	 */
	public int doEndTag() throws JspException {
		start = 0;
		stop = 23;

		return EVAL_PAGE;
	}

	public void setFrom(int x_start) {
		start = x_start;
	}

	public void setTo(int x_stop) {
		stop = x_stop;
	}

	public int doStartTag() throws JspException {

		try {

			index = start;
			out();

			// The body always runs at least once, even when start is greater than stop, because
			// the bound is checked only in doAfterBody.
			return EVAL_BODY_BUFFERED;

		} catch (Throwable e) {
			e.printStackTrace();
			throw new JspTagException(decodedStrings[0]
					+ e.getMessage());
		}
	}

	/**
	 * Sets the hour attribute and then a Date from the session calendar whose hour field equals
	 * index and whose minutes and seconds are zero.
	 */
	private void out() throws Exception {
		pageContext.setAttribute(decodedStrings[1],
				new Integer(index));
		Calendar cal = CalendarServlet
				.getCalendar(pageContext.getSession());
		cal.set(Calendar.HOUR_OF_DAY, index);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		pageContext.setAttribute(decodedStrings[2],
				cal.getTime());
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			// Each pass's output is flushed to the enclosing writer and then cleared, so the next
			// pass starts with an empty buffer.
			body.writeOut(getPreviousOut());
			body.clearBody();
			BpathGetter.clearCache(pageContext);

			index++;
			// The bound is inclusive: with stop 23, index 23 still runs and index 24 ends the
			// loop.
			if (index > stop) {
				return SKIP_BODY;
			} else {
				out();
				return EVAL_BODY_BUFFERED;
			}
		} catch (Throwable e) {
			throw new JspTagException(decodedStrings[0]
					+ e.getMessage());
		}
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 123 first.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 123;
		return c;
	}

	/**
	 * XORs each char in place with a key picked by index modulo 5, cycling 122, 41, 57, 46 and
	 * 123; for example, index 5 takes 122. The result is interned.
	 */
	private static String decodeString(char[] c) {
		char[] d = c;
		int s = d.length;
		int i = 0;
		for (; i < s;) {
			char cc = c[i];
			char dd;
			switch (i % 5) {
			case 0:
				dd = (char) 122;
				break;

			case 1:
				dd = (char) 41;
				break;

			case 2:
				dd = (char) 57;
				break;

			case 3:
				dd = (char) 46;
				break;

			default:
				dd = (char) 123;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

	/**
	 * Static table read by the methods above for the error prefix and the two attribute names.
	 */
	private static String[] decodedStrings = { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

}
