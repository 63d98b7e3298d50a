/*
 * Groups the events of one calendar between two dates under a name derived from those three
 * numbers.
 */
package com.welrelor.freedom.common;

public class CalendarEventsCollection extends Datum
{
	public long start_date;
	public long end_date;
	public String calendarName;
	public long calendarId;

	public CalendarEventsCollection(long calendarId, long start_date, long end_date, String calendarName)
	{
		super(composeName(calendarId, start_date, end_date));

		this.calendarId = calendarId;
		this.start_date = start_date;
		this.end_date = end_date;
		this.calendarName = calendarName;
	}

	/**
	 * Joins the three numbers with no separator, so (7, 100, 200) gives "7100200".
	 */
	public static String composeName(final long calendarId, final long start_date, final long end_date)
	{
		return(""+calendarId+start_date+end_date);
	}

	/**
	 * Inserts the datums one at a time in array order and returns true whatever the single inserts
	 * do.
	 */
	public boolean insert(Datum[] datums)
	{
		final int c = datums.length;

		for(int i=0; i<c; i++)
		{
			final Datum datum = datums[i];

			insert(datum);
		}

		return true;
	}

	public boolean isVisible()
	{
		return false;
	}
}
