/*
 * A hidden datum that groups one calendar's events for a start-to-end window; its name is derived
 * from the calendar id and the window bounds.
 */
package com.welrelor.freedom.common;

public class CalendarEventsCollection extends Datum {

	// /////////////////////////////////////////////////////////////////////
	// DatumProperties
	// /////////////////////////////////////////////////////////////////////
	public long calendarId;

	public long start_date;

	public long end_date;

	public String calendarName;

	public CalendarEventsCollection(long calendarId, long start, long end, String calendarName) {
		super(composeName(calendarId, start, end));
		this.calendarId = calendarId;
		this.start_date = start;
		this.end_date = end;
		this.calendarName = calendarName;
	}

	public static String composeName(long calendarId, long start, long end) {
		// The leading "" makes this string concatenation rather than addition: id 5, start 100 and
		// end 200 give "5100200".
		return "" + calendarId + start + end;
	}

	/**
	 * Each child goes through the single-datum insert; the result is true whatever those calls
	 * return.
	 */
	public boolean insert(Datum[] children) {
		for (int i = 0; i < children.length; i++) {
			insert(children[i]);
		}
		return true;
	}

	public boolean isVisible() {
		return false;
	}
}
