/*
 * Steps a Calendar forward from the page attribute Calendar_start by the interval set in
 * setInterval, and renders the body once per step until Calendar_end. With no interval set, the
 * body renders only once. Each pass publishes the period's date parts and a compose link, then
 * splits Calendar_Collections by priority into full-day events, tasks and ordinary events that
 * overlap the period. cal is the shared cursor: setSpaceCollection reads the period start from it,
 * and getNext moves it to the period end, which becomes the next pass's start.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.CalendarUtils;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarPeriodTag extends BodyTagSupport {

	private long start;

	private ExtendedEvent[] collections;

	Calendar cal;

	int interval;
	char intervalType;

	private static final CalendarEvent[] emptyEventList = new CalendarEvent[0];

	/**
	 * Adds calendar units, so days and weeks follow the Calendar's own rules rather than a fixed
	 * millisecond count. An unknown letter throws Error, which the catch(Exception) in doStartTag
	 * does not intercept.
	 */
	private void getNext() {

		switch (intervalType) {
			case 'w':
				cal.add(Calendar.WEEK_OF_YEAR, interval);
				break;
			case 'd':
				cal.add(Calendar.DAY_OF_MONTH, interval);
				break;
			case 'h':
				cal.add(Calendar.HOUR, interval);
				break;
			case 'm':
				cal.add(Calendar.MINUTE, interval);
				break;
			default :
				throw new Error("Wrong interval type (must be w,d,h or m): " + intervalType);
		}
		
	}

	private int setSpaceCollection() {

		Date dstart = cal.getTime();
		start = dstart.getTime();
		
		long periodStop = ((Long)pageContext.findAttribute("Calendar_end")).longValue(); 

		if (start >= periodStop)
			return SKIP_BODY;

		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_COLUMNS, new Integer(1));
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_TIME, dstart);
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_DAY_OF_MONTH, new Integer(cal.get(Calendar.DAY_OF_MONTH)));
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_DAY_OF_WEEK, new Integer(CalendarUtils.dayOfWeekIndexOf(cal.get(Calendar.DAY_OF_WEEK))));
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_MONTH, new Integer(CalendarUtils.monthIndexOf(cal.get(Calendar.MONTH))));
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_YEAR, new Integer(cal.get(Calendar.YEAR)));

		ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
		urlBuilder.setServletName(CalendarServlet.servletName);
		urlBuilder.retainParameters(CalendarServlet.PARAM_NAMES);
		urlBuilder.setParameter("Action", "EditItem");
		urlBuilder.setParameter("IDItem", "0");
		urlBuilder.setParameter("IDFolder", CalendarServlet.joinContents((SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars")));
		urlBuilder.setParameter("Date", CalendarServlet.formatDateTime(pageContext.getSession(), start));
		pageContext.setAttribute(CalendarPeriodTei.ATTRIBUTE_COMPOSE, urlBuilder.buildUrl());

	    // insertEvents must run while start still holds this period's start; start moves to the
	    // period end only afterwards.
	    if (interval != 0) {
	    	getNext();
	    	Date dstop = cal.getTime();
			long intervalStop = dstop.getTime();
	    	insertEvents(1, intervalStop, "Calendar_fulldayevents");
	    	insertEvents(2, intervalStop, "Calendar_tasks");
	    	insertEvents(0, intervalStop, "Base_Objects");
	    	pageContext.setAttribute("Calendar_start", new Long(start));
	    	start = intervalStop;
	    } else {

	    	// A stop of 0 removes the upper bound, so each list holds every event of that type
	    	// that had not ended before start.
	    	insertEvents(1, 0, "Calendar_fulldayevents");
	    	insertEvents(2, 0, "Calendar_tasks");	    	
	    	insertEvents(0, 0, "Base_Objects");
	    }
	    return EVAL_BODY_AGAIN;
	}

	
	/**
	 * Inserisco nella pagina, alla locazione relativa al tipo di evento di calendario
	 * l'insieme di elementi contenuti nel rispettivo intervallo della collection totale.
	 * 
	 * @param etype tipo di evento
	 * @param stop fine dell'intervallo. 0 per includere tutti gli eventi dal punto di partenza.
	 */
	private void insertEvents(int etype, long stop, String pageAttribute) {
		// For a 10:00–11:00 period, an event from 10:30 to 12:00 is kept, and so is one ending
		// exactly at 10:00; one starting at 11:00 is not. A type with no match gets the shared
		// zero-length array rather than null.
		ArrayList matchingEvents = null;
		
		for (int i = 0; i < collections.length; i++) {
			CalendarEvent event = collections[i];
			if (event.priority != etype)
				continue; 
			if(event.startTime >= stop && stop != 0)
				continue;
			if (event.endTime < start)
				continue;
			if (matchingEvents == null)
				matchingEvents = new ArrayList();
			matchingEvents.add(event);
		}
		CalendarEvent[] result;
		if (matchingEvents == null)
			result = emptyEventList;
		else
			result = (CalendarEvent[]) matchingEvents.toArray(new CalendarEvent[matchingEvents.size()]);
		pageContext.setAttribute(pageAttribute, result);
	}

	public int doAfterBody() throws JspTagException {

		BodyContent bodyContent = getBodyContent();

		try {
			bodyContent.writeOut(this.getPreviousOut());
		} catch (IOException e) {
			throw new JspTagException("CalendarPeriodTag: " + e.getMessage());
		}
		bodyContent.clearBody();
		if (interval == 0)
			return SKIP_BODY;
		return setSpaceCollection();
	}

	public int doStartTag() throws JspException {
		try {
		collections = (ExtendedEvent[]) pageContext.findAttribute("Calendar_Collections");
		start = ((Long) pageContext.findAttribute("Calendar_start")).longValue();

		// When Calendar_startmonth is missing or not a Long, the resulting exception is swallowed
		// and the Calendar_start value stays.
		if (interval == 0) {
			try {
				start = ((Long)pageContext.findAttribute("Calendar_startmonth")).longValue();
			} catch(Exception ex) {
				//	ignoriamo l'errore
			}
		}
		
		cal = CalendarServlet.buildCalendar(pageContext.getSession());
		cal.setTime(new Date(start));

		return setSpaceCollection();
		} catch(Exception ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspException("CalendarPeriodTag: " + ex.getMessage());
		}
	}

	/**
	 * "d1" gives intervalType 'd' and interval 1. A non-numeric count throws NumberFormatException
	 * here, while an unknown letter fails only later in getNext.
	 */
	public void setInterval(String c) {

		intervalType = c.charAt(0);
		interval = Integer.parseInt(c.substring(1));
	}

	public int doEndTag() throws JspException {

		reset();
		return super.doEndTag();
	}

	private void reset() {
		collections = null;
		start = 0;
		cal = null;
		interval = 0;
		intervalType = 0;
	}

}
