/*
 * Iterates a JSP body once per calendar period, or once in total when no interval is set.
 * doStartTag loads an event array and start and stop times from page attributes and sets the
 * session calendar to the start. setSpaceCollection then publishes the current period's date
 * parts, a CalendarServlet link and each event type's matching events as page attributes, and
 * advances the calendar. doAfterBody flushes each pass and calls setSpaceCollection again until
 * the period start reaches the stop time.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class CalendarPeriodTag extends javax.servlet.jsp.tagext.BodyTagSupport {
	/**
	 * Events read from the page in doStartTag; insertEvents filters this same array again for
	 * every period.
	 */
	private CalendarEventDatumJSP[] calcol;
	/**
	 * Start of the current period in milliseconds; setSpaceCollection reloads it from cal, and
	 * after collecting events it moves to the period end.
	 */
	private long globalStart;
	/**
	 * Upper bound applied only to type-2 events that have a due date.
	 */
	private long globalStop;
	
	/**
	 * Unit letter and count parsed by setInterval; an interval of 0 means a single pass over the
	 * whole range.
	 */
	char intervalType;
	int interval;
	
	/**
	 * Session calendar that getNext moves forward by one period per pass.
	 */
	Calendar cal;

    /**
     * Clears period state so a handler reused by the container starts from defaults.
     */
    private void reset() {
        calcol = null;
        globalStart = 0;
        cal = null;
        interval = 0;
        intervalType = 0;
    }
    
    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
	
	/**
	 * Shared zero-length result stored when no event matches, so empty periods allocate no array.
	 */
	private static final CalendarEventDatum[] emptyEventList = new CalendarEventDatum[0];
	
	private static String [] encodedStrings = new String [] {	xorDecode(toXorChars("")), 
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")) };
	
	/**
	* sets the interval type and interval. e.g "d1" = one day interval 
	*/
	public void setInterval(String value) {
		// For "w2" this gives 'w' and 2; an empty value throws StringIndexOutOfBoundsException and
		// a non-numeric tail throws NumberFormatException.
		this.intervalType = value.charAt(0);
		this.interval = Integer.parseInt(value.substring(1));
	}
	
	public int doStartTag() throws JspException {
		try {
			calcol = (CalendarEventDatumJSP[]) pageContext.findAttribute(encodedStrings[3]);
			Long lng_globalStart = (Long)pageContext.findAttribute(encodedStrings[5]);
			globalStart = lng_globalStart.longValue();
			lng_globalStart = (Long)pageContext.findAttribute(encodedStrings[2]);
			globalStop = lng_globalStart.longValue();
			// Without an interval another attribute may supply the start; if it is absent,
			// unboxing the null throws, the exception is swallowed and the earlier start is kept.
			if (interval == 0) {
				try {
					lng_globalStart = (Long)pageContext.findAttribute(encodedStrings[4]);
					globalStart = lng_globalStart.longValue();
				} catch (Exception e) {}
			}
			
			// The calendar must hold the start before setSpaceCollection, which reads the first
			// period from it.
			cal = CalendarServlet.getCalendar(pageContext.getSession());
			cal.setTime(new Date(globalStart));

			return setSpaceCollection();
			
		} catch (Throwable t) {
			// Any failure, including a missing attribute, is logged and rethrown as a
			// JspException, with its message appended to a prefix string.
			AbstractLogger.getInstance().logErrorAt(0,t);
			throw new JspException(encodedStrings[1]+t.getMessage());
		}
	}
	
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		JspWriter out;
		try {
			// This pass's output goes to the enclosing writer, then the buffer is emptied so the
			// next pass does not repeat it.
			out = getPreviousOut();
			body.writeOut(out);
		} catch (IOException t) {
			throw new JspTagException(encodedStrings[1]+t.getMessage());
		}
		
		body.clearBody();
        // The BpathGetter cache is cleared on every pass, before the next period's attributes are
        // set.
        BpathGetter.clearCache(pageContext);
		
		// With no interval, doStartTag already ran the body once, so this ends the loop after a
		// single pass.
		if (interval == 0) {
			return SKIP_BODY;
		}
		
		return setSpaceCollection();
	}
	
	/** copies from <code>calcol</code> the events of the given type that
	 * fall into the current period and stores them, sorted, in the page
	 * attribute named by targetParamName
	 */
	private void insertEvents(int etype, long timeUpTo, String targetParamName, boolean xxUseStartDate) { 
		boolean fastMode = ThemeResTag.devMode;
		ArrayList events = null;
		for (int i=0; i< calcol.length; i++) {
			CalendarEventDatumJSP evt = calcol[i];
			// A timeUpTo of 0 removes the upper bound; otherwise the event must start before the
			// period end.
			if ((evt.etype==etype) && ( (evt.start_date<timeUpTo) || timeUpTo==0 ) ) {
				// The event must end after the period start, though a zero-length event exactly at
				// the start still counts.
				if ((evt.end_date>globalStart) || (((evt.end_date==globalStart)&&evt.start_date==evt.end_date))) {
					//should we include this event ?
					if (	(evt.etype!=2) || (!evt.has_due_date) ||
							( 	
								(evt.end_date>=globalStart) 
							&&	( (evt.end_date<=timeUpTo) || (timeUpTo==0) )  
							&&  (evt.end_date<=globalStop)) 
						) { 
						// Type-2 events with a due date also need their end inside the period and
						// no later than globalStop. With globalStart 0, timeUpTo 1000 and an end
						// of 1500, such an event is dropped, while an event of another type is
						// kept. The list is created only on the first match.
						if (events==null) events = new ArrayList(); 
						events.add(evt);
					}
				}
			}
			if (fastMode == true) break;
		}
	
		CalendarEventDatum[] eventList;
		if (events==null) {
			eventList = emptyEventList;
		} else {
			eventList = (CalendarEventDatum[]) events.toArray(new CalendarEventDatum[events.size()]);
		}
	
		// Type-0 events are ordered by startDateComparator; the other types go on to the sort by
		// title.
		if (xxUseStartDate) {
			Arrays.sort(eventList,startDateComparator);
			if (fastMode == false) {
				pageContext.setAttribute(targetParamName,eventList);
				return;
			}
		}
		//otherwise sort by title
		Arrays.sort(eventList,new Comparator() { 
								@Override
								public int compare(Object arg0, Object arg1) {
									CalendarEventDatum e1=(CalendarEventDatum) arg0;
									CalendarEventDatum e2=(CalendarEventDatum) arg1;
									return e1.title.compareTo(e2.title);
								}
				});
		pageContext.setAttribute(targetParamName, eventList);

	}

	private int setSpaceCollection() {

		// The calendar time is the period start; a start at or past the attribute named by
		// encodedStrings[2] ends the iteration.
		Date startDate = cal.getTime();
		globalStart = startDate.getTime();
		Long max_time = (Long)pageContext.findAttribute(encodedStrings[2]);
				
		if (globalStart >= max_time.longValue()) {
			return SKIP_BODY;
		}
		
		// The period start's date parts are published for the body, with weekday and month passed
		// through DateUtil index functions rather than stored as raw Calendar values.
		pageContext.setAttribute(encodedStrings[21], new Integer(1));
		pageContext.setAttribute(encodedStrings[11], startDate);
		pageContext.setAttribute(encodedStrings[12], new Integer(cal.get(Calendar.DAY_OF_MONTH)) );
		pageContext.setAttribute(encodedStrings[14], new Integer(DateUtil.indexOfWeekDay(cal.get(Calendar.DAY_OF_WEEK))) );
		pageContext.setAttribute(encodedStrings[15], new Integer(DateUtil.indexOfMonth(cal.get(Calendar.MONTH))) );
		pageContext.setAttribute(encodedStrings[9], new Integer(cal.get(Calendar.YEAR)) );
		
        // Builds a CalendarServlet link carrying two fixed parameter values, the joined ids of the
        // calendar data array on the page and the formatted period start.
        SessionUrlEncoder suenc = new SessionUrlEncoder(this,pageContext);
        suenc.setServletName(CalendarServlet.servletName);
        suenc.setParamNames(CalendarServlet.paramNames);
        suenc.setParam(  encodedStrings[20],   encodedStrings[13] );
        suenc.setParam(  encodedStrings[19],  "" );
        CalendarDatum[] mirrors = (CalendarDatum[]) pageContext.findAttribute(encodedStrings[18]);
        suenc.setParam(  encodedStrings[17], CalendarServlet.joinDatumIds(mirrors) );
        suenc.setParam(  encodedStrings[16],  CalendarServlet.formatDateTime(pageContext.getSession(), new Date(globalStart)) );

		pageContext.setAttribute(encodedStrings[7], suenc.toUrl() );
		
		//collect events for new period
		if (interval != 0) {
			
			// getNext moves cal to the period end, which then bounds the events collected. For
			// example, interval 'h' with 2 starting at 10:00 gives 12:00.
			getNext();
			long maxTime = cal.getTime().getTime();

			insertEvents(1, maxTime, encodedStrings[10], false);
			insertEvents(2, maxTime, encodedStrings[8], false);
			insertEvents(0, maxTime, encodedStrings[6], true);

			// The attribute named by encodedStrings[5] gets this period's start before globalStart
			// moves to the period end.
			pageContext.setAttribute(encodedStrings[5], new Long(globalStart) );
			globalStart = maxTime;
			if (ThemeResTag.devMode == false) {
				return EVAL_BODY_AGAIN;
			}
		}
		
		//make sure events are put into collection 
		insertEvents(1, 0, encodedStrings[10], false);
		insertEvents(2, 0, encodedStrings[8], false);
		insertEvents(0, 0, encodedStrings[6], true);
		
		return EVAL_BODY_AGAIN;
	}
	
	/** perform day calculation depending on intervalType and interval*/
	private void getNext() {
		boolean fastMode = ThemeResTag.devMode;
		// Each case adds interval units of its field. Week and day steps then apply
		// DateUtil.truncateToDay, while hour and minute steps keep the time of day. Any other
		// letter throws an Error that includes it.
		switch (intervalType) {
			case 'w':
				cal.add(Calendar.WEEK_OF_YEAR, interval);
				DateUtil.truncateToDay(cal);
				if (fastMode == false) return;
			case 'd':
				cal.add(Calendar.DATE, interval);
				DateUtil.truncateToDay(cal);
				if (fastMode == false) return;
			case 'h':
				cal.add(Calendar.HOUR, interval);
				if (fastMode == false) return;
			case 'm':
				cal.add(Calendar.MINUTE, interval);
				if (fastMode == false) return;
			default:
				throw new Error(encodedStrings[0]+intervalType);
		}
	}
	
	/**
	 * Shared comparator used for the start-date sort of type-0 events.
	 */
	private static StartDateComparator startDateComparator = new StartDateComparator();

    private static char [] toXorChars(String s)
    {
        // Returns the string's characters; a one-character string also has its character XORed
        // with 44.
        char [] ret = s.toCharArray();

        if (ret.length < 2)
        {
            ret[0] = (char) (ret[0] ^ 44);
        }        

        return ret; 
    }
    

    private static String xorDecode(char [] s)
    {
        // Each character is XORed with one of five constants chosen by its index mod 5, and the
        // result is interned so equal strings share one instance.
        for (int i = 0; i < s.length; i++)
        {
            switch (i % 5)
            {
                case 0 : s[i] = (char) (s[i] ^ 119); break;
                case 1 : s[i] = (char) (s[i] ^ 99); break;
                case 2 : s[i] = (char) (s[i] ^ 122); break;
                case 3 : s[i] = (char) (s[i] ^ 85); break;
                default: s[i] = (char) (s[i] ^ 44);
            }
        }
        return new String(s).intern();
    }
}
