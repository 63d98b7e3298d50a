/*
 * A JSP body tag that walks a calendar forward from a start time in steps of a chosen interval,
 * advancing a Calendar taken from the session. doStartTag reads the events and bounds from page
 * attributes and sets that calendar to the start. For each step, setSpaceCollection publishes date
 * fields, a link URL and three filtered event lists, then moves the calendar on with getNext.
 * doAfterBody flushes the body and repeats until the calendar reaches the stop bound. With
 * interval 0 the body runs once and the event lists have no end limit.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.CalendarUtil;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** The Tag CalendarPeriodTag splits the calendar range between its start and
 * stop attributes by the specified interval
 */
public class CalendarPeriodTag extends BodyTagSupport {

	private CalendarEventDatumJSP[] calcol;
	private long globalStart, globalStop;
	/**
	 * intervalType is the unit letter that getNext reads and interval is the step count; an
	 * interval of 0 means a single pass.
	 */
	char intervalType;
	int interval;
	Calendar cal;

	private static String[] strings = new String[] {
		/* 00 */xorToString(toXorChars("")),
		/* 01 */xorToString(toXorChars("")),
		/* 02 */xorToString(toXorChars("")),
		/* 03 */xorToString(toXorChars("")),
		/* 04 */xorToString(toXorChars("")),
		/* 05 */xorToString(toXorChars("")),
		/* 06 */xorToString(toXorChars("")),
		/* 07 */xorToString(toXorChars("")),
		/* 08 */xorToString(toXorChars("")),
		/* 09 */xorToString(toXorChars("")),
		/* 0a */xorToString(toXorChars("")),
		/* 0b */xorToString(toXorChars("")),
		/* 0c */xorToString(toXorChars("")),
		/* 0d */xorToString(toXorChars("")),
		/* 0e */xorToString(toXorChars("")),
		/* 0f */xorToString(toXorChars("")),
		/* 10 */xorToString(toXorChars("")),
		/* 11 */xorToString(toXorChars("")),
		/* 12 */xorToString(toXorChars("")),
		/* 13 */xorToString(toXorChars("")),
		/* 14 */xorToString(toXorChars("")),
		/* 15 */xorToString(toXorChars(""))};
	/**
	 * Shared empty result used when no event matches, so nothing is allocated for it.
	 */
	private static final CalendarEventDatum[] 
		emptyEventList = new CalendarEventDatum[0];

	private void reset() {
		calcol = null;
		globalStart = 0;
		cal = null;
		interval = 0;
		intervalType = 0;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/**
	 * "d7" gives type 'd' and count 7. A non-numeric tail throws NumberFormatException from this
	 * setter.
	 */
	public void setInterval(String prop) {
		intervalType = prop.charAt(0);
		interval = Integer.parseInt(prop.substring(1));
	}

	public int doStartTag() throws JspException {

		try {

			calcol =
				(
					CalendarEventDatumJSP[]) pageContext.findAttribute(
						strings[0x02]);
			globalStart =
				((Long) pageContext.findAttribute(strings[0x01])).longValue();
			globalStop =
				((Long) pageContext.findAttribute(strings[0x03])).longValue();

			// For a single pass, the start may come from another attribute instead. If that
			// attribute is missing or not a Long, the catch keeps the range start.
			if (interval == 0) {
				try {
					globalStart =
						((Long) pageContext.findAttribute(strings[0]))
							.longValue();
				} catch (Exception nobean) {
					// keep the range start
				}
			}
			// The session calendar is changed in place by setTime here and later by getNext.
			cal = CalendarServlet.getCalendar(pageContext.getSession());
			cal.setTime(new Date(globalStart));

			return setSpaceCollection();
		} catch (Throwable e) {
			SharedCounters.getInstance().logException(0, e);
			throw new JspException(
				strings[0x04]
					+ e.getMessage());
		}
	}

	// writes the body out and moves on to the next period
	public int doAfterBody() throws JspTagException {

		BodyContent body = getBodyContent();
		try {
			body.writeOut(getPreviousOut());
		} catch (IOException e) {
			throw new JspTagException(
				strings[0x04]
					+ e.getMessage());
		}

		body.clearBody();

		BpathGetter.clearCache(pageContext);
		if (interval == 0)
			return SKIP_BODY;

		return setSpaceCollection();
	}

	/**
	 * Stores under attName the events of one type that overlap [globalStart, endDate); an endDate
	 * of 0 means no upper limit. With globalStart 100 and endDate 200, an event from 150 to 250 is
	 * kept and one from 200 to 300 is not. One from 50 to 100 is kept only if it starts and ends
	 * at 100. Type 2 events with a due date must also end between globalStart and endDate and not
	 * after globalStop.
	 */
	private void insertEvents(
		int type,
		long endDate,
		String attName,
		boolean sort) {

		ArrayList events = null;

		for (int i = 0; i < calcol.length; i++) {
			CalendarEventDatumJSP cedj = calcol[i];
			if (cedj.etype != type
				|| !(cedj.start_date < endDate || 0 == endDate)
				|| !(cedj.end_date > globalStart
					|| (cedj.end_date == globalStart
						&& cedj.start_date == cedj.end_date))
				|| (2 == cedj.etype
					&& cedj.has_due_date
					&& (cedj.end_date < globalStart
						|| (cedj.end_date > endDate && endDate != 0)
						|| cedj.end_date > globalStop
				))) {
				continue;
			}
			if (events == null) {
				events = new ArrayList();
			}
			events.add(cedj);
		}
		CalendarEventDatum[] items = emptyEventList;
		if (events != null) {
			items =
				(CalendarEventDatum[]) events.toArray(
					new CalendarEventDatum[events.size()]);
		}

		// Only the type 0 list is sorted by start date.
		if (sort) {
			Arrays.sort(items, startDateComparator);
		}
		pageContext.setAttribute(attName, items);

	}

	private static StartDateComparator startDateComparator =
		new StartDateComparator();

	/**
	 * The stop bound is read again on every call, and the step ends the loop once the calendar
	 * reaches it.
	 */
	private int setSpaceCollection() {
		Date cur = cal.getTime();
		globalStart = cur.getTime();
		long globalStopReflex =
			((Long) pageContext.findAttribute(strings[0x03])).longValue();
		if (globalStart >= globalStopReflex)
			return SKIP_BODY;
		pageContext.setAttribute(strings[0x09], new Integer(1));
		pageContext.setAttribute(strings[0x14], cur);
		pageContext.setAttribute(
			strings[0x10],
			new Integer(cal.get(Calendar.DAY_OF_MONTH)));
		pageContext.setAttribute(
			strings[0x0f],
			new Integer(CalendarUtil.weekdayIndex(cal.get(Calendar.DAY_OF_WEEK))));
		pageContext.setAttribute(
			strings[0x08],
			new Integer(CalendarUtil.monthIndex(cal.get(Calendar.MONTH))));
		pageContext.setAttribute(
			strings[0x0b],
			new Integer(cal.get(Calendar.YEAR)));
		SessionUrlBuilder bu =
			new SessionUrlBuilder(this, pageContext);
		bu.setServlet(CalendarServlet.servletName);
		bu.addParameters(CalendarServlet.fieldNames);
		bu.addParameter(strings[0x0d], strings[0x0c]);
		bu.addParameter(strings[0x0a], ""); //$NON-NLS-1$
		CalendarDatum [] cdl = (CalendarDatum[]) pageContext.findAttribute(strings[0x06]);
		bu.addParameter( strings[0x0e],CalendarServlet.joinDatumIds(cdl));
		bu.addParameter(
			strings[0x05],
			CalendarServlet.formatDate(
				pageContext.getSession(),
				new Date(
					globalStart)));
		pageContext.setAttribute(strings[0x12], bu.getUrl());
		// The calendar is advanced first so its new time is this step's end. The filters run while
		// globalStart still holds the step start, so they must come before the assignment below.
		if (interval != 0) {
			getNext();
			final long globalStopNew = cal.getTime().getTime();
			insertEvents(1, globalStopNew, strings[0x07], false);
			insertEvents(2, globalStopNew, strings[0x13], false);
			insertEvents(0, globalStopNew, strings[0x11], true);
			pageContext.setAttribute(strings[0x01], new Long(globalStart));
			globalStart = globalStopNew;
			return EVAL_BODY_AGAIN;
		}

		// Single pass: an end bound of 0 leaves the lists open-ended.
		insertEvents(1, 0, strings[0x07], false);
		insertEvents(2, 0, strings[0x13], false);
		insertEvents(0, 0, strings[0x11], true);
		return EVAL_BODY_AGAIN;

	}

	/**
	 * Letters d, w, m and h add days, weeks, minutes and hours. Any other letter throws an Error.
	 */
	private void getNext() {
		switch (intervalType) {
			case 'd' :
				cal.add(Calendar.DATE, interval);
				return;
			case 'w' :
				cal.add(Calendar.WEEK_OF_YEAR, interval);
				return;
			case 'm' :
				cal.add(Calendar.MINUTE, interval);
				return;
			case 'h' :
				cal.add(Calendar.HOUR, interval);
				return;
		}
		throw new Error(
			strings[0x15] + intervalType);
	}

    // first step of decoding an obfuscated string
    private static char[] toXorChars(String str) {
	char[] ach = str.toCharArray();

	if(ach.length < 2) {
	    ach[0] ^= 62;
	}
	return ach;
    }

    // XORs each character with a cycle of five keys
    private static String xorToString(char[] ach) {
	for(int i = 0, nc = ach.length; i < nc; i++) {
	    ach[i] ^= (new char[] {0x7c, 0x21, 0x20, 0x7c, 0x3e})[i % 5];
	}
	return (new String(ach)).intern();
    }
}
