/*
 * Event subclass that adds the delete and write permission flags and the index and id of the
 * owning calendar.
 */
package com.welrelor.freedom.common;

public class CalendarEventDatumJSP extends CalendarEventDatum
{
	public CalendarEventDatumJSP(String title)
	{
		super(title);
	}

	public boolean canDelete;
	public boolean canWrite;
	public int calendarIndex;
	public long calendarId;

}
