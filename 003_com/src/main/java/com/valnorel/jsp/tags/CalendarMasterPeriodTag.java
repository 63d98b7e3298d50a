/*
 * Runs its body once per time slot, stepping from a start time to a stop time. Both times and an
 * event array are read from page-context attributes in doStartTag. Each pass of setSpaceCollection
 * publishes the slot's year, month, week, day and date, then advances the shared Calendar with
 * getNext. It then rewrites the start and stop attributes to the slot's bounds. The container's
 * call order is doStartTag, then the body and doAfterBody repeated, then doEndTag, which calls
 * reset.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarMasterPeriodTag extends BodyTagSupport{

	private CalendarEventDatumJSP[] calcol;
	private long start, mystop;
	private java.util.Calendar cal;
	char intervalType;
	int interval;
	/**
	 * Eleven attribute names and message prefixes, indices 0 to 10, decoded at class
	 * initialization. Keys 3 and 5 are both read in doStartTag and overwritten on each pass.
	 */
	private static String[] keys = { 
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),

		decodeString(charsOf("")),
		decodeString(charsOf("")),
		decodeString(charsOf("")),
	};

	/**
	 * Clears all per-use state, including what setInterval stored, so a handler instance the
	 * container reuses does not carry over the last range.
	 */
	private void reset() {
		this.calcol = null;
		this.mystop = this.start = 0L;
		this.cal = null;
		this.interval = 0;
		this.intervalType = 0;
	}

	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/**
	 * The first char selects the unit that getNext switches on, and the rest is parsed as the step
	 * count. For example, "h2" gives 'h' and 2. The value needs at least two chars and a numeric
	 * tail, or charAt or parseInt throws.
	 */
	public void setInterval(String value) {
		this.intervalType = value.charAt(0);
		this.interval = Integer.parseInt(value.substring(1));
	}

	/**
	 * findAttribute searches the page, request, session and application scopes in turn. A missing
	 * attribute or one of the wrong type throws inside the try block, where it is logged and
	 * rethrown as a JspException. A return of 2 asks for buffered body evaluation; 0 skips the
	 * body.
	 */
	public int doStartTag() throws JspException {
		int rc;

		try {
			this.calcol = (CalendarEventDatumJSP[]) (CalendarEventDatumJSP[])
					this.pageContext.findAttribute(keys[10]);
			this.start = ((Long) this.pageContext.findAttribute(keys[3]))
					.longValue();
			this.mystop = ((Long) this.pageContext.findAttribute(keys[5]))
					.longValue();
			cal = CalendarServlet.getCalendar(pageContext.getSession());
			cal.setTime(new java.util.Date(start));
			rc = setSpaceCollection();
		} catch (Throwable t) {
			AbstractLogger.getInstance().logErrorAt(0, t);
			throw new JspException(keys[0] + t.getMessage());
		}
		return rc;
	}

	/**
	 * Copies the buffered pass to the enclosing writer and clears it, so passes do not accumulate.
	 * An interval of 0 ends after one pass; otherwise 2 asks for another pass until the range is
	 * used up.
	 */
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();

		try {
			body.writeOut(getPreviousOut());
		} catch (java.io.IOException ioe) {
			throw new JspTagException(keys[0] + ioe.getMessage());
		}

		body.clearBody();
		BpathGetter.clearCache((javax.servlet.jsp.PageContext) this.pageContext);
		return (this.interval == 0 ? 0 : setSpaceCollection());
	}

	/**
	 * Worked example with "h2", start 08:00 and stop 12:00. The first pass covers the slot 08:00
	 * to 10:00. Then 10:00 < 12:00, so a second pass covers 10:00 to 12:00. Then 12:00 is not <
	 * 12:00, so it returns 0, giving two passes.
	 */
	private int setSpaceCollection() {
		if (this.start < this.mystop) {
			java.util.Date d = this.cal.getTime();
			this.start = d.getTime();
			this.pageContext.setAttribute(keys[8], new Integer(this.cal
					.get(Calendar.YEAR)));
			this.pageContext.setAttribute(keys[4], new Integer(this.cal
					.get(Calendar.MONTH)));
			this.pageContext.setAttribute(keys[7], new Integer(this.cal
					.get(Calendar.WEEK_OF_YEAR)));
			this.pageContext.setAttribute(keys[6], new Integer(this.cal
					.get(Calendar.DAY_OF_MONTH)));
			this.pageContext.setAttribute(keys[2], d);
			this.pageContext.setAttribute(keys[9], d);
			getNext();
			long nextStart = this.cal.getTime().getTime();
			// Writing these in page scope shadows any request- or session-scope values with the
			// same names, because findAttribute checks page scope first. After the loop they still
			// hold the last slot.
			this.pageContext.setAttribute(keys[3],
					new Long(start));
			this.pageContext.setAttribute(keys[5],
					new Long(nextStart));
			this.start = nextStart;
			return 2;
		}
		return 0;
	}

	/**
	 * Day and week steps call DateUtil.truncateToDay after adding; hour and minute steps only add.
	 * Any other unit char throws Error.
	 */
	private void getNext() {
		switch (this.intervalType) {
		case 'd':
			this.cal.add(Calendar.DAY_OF_MONTH, this.interval);
			com.welrelor.util.DateUtil.truncateToDay(this.cal);
			break;
		case 'w':
			this.cal.add(Calendar.WEEK_OF_YEAR, this.interval);
			com.welrelor.util.DateUtil.truncateToDay(this.cal);
			break;
		case 'h':
			this.cal.add(Calendar.HOUR, this.interval);
			break;
		case 'm':
			this.cal.add(Calendar.MINUTE, this.interval);
			break;
		default:
			throw new Error(keys[1] + this.intervalType);
		}
	}
	
	   // Turns an encoded constant into chars; a single char is pre-flipped with its own key.
	   private static char[] charsOf(String s) {
        char[] buf = s.toCharArray();

        if (buf.length < 2)
        {
            buf[0] = (char) (buf[0] ^ 'd');
        }

        return buf;
    }

    // Decodes an encoded constant with a repeating five-value XOR key.
    private static String decodeString(char[] buf)
    {
        int cryptAdvance = 0;

        for(int i = 0, len = buf.length; i < len; i++)
        {
            char c = buf[i];
            // Keys cycle 'x', '!', 'Z', '-', 'd' for remainders 0 to 4. charsOf's one-char flip
            // uses 'd', which is the remainder-4 key, not the index-0 key.
            switch( i % 5 )
            {
                case 3:     cryptAdvance = '-'; break;
                case 2:     cryptAdvance = 'Z'; break;
                case 0:     cryptAdvance = 'x'; break;
                case 1:     cryptAdvance = '!'; break;
                default:    cryptAdvance = 'd'; break;
            }

            buf[i] = ((char) (c ^ cryptAdvance));
        }

        return new String(buf).intern();
    }
}
