/*
 * A calendar-type folder that gets its newest ids from a runtime service and checks events against
 * a day window measured from the current time. minDays and maxDays start at the int extremes, and
 * accepts treats that pair as meaning no window at all.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.util.Log;

import java.util.Date;

abstract class CalendarFolder extends BaseFolder implements DataFolder
{
	public CalendarFolder(String folderName, long[][] idGroups, FreedomDataStore store)
	{
		super(folderName, CONTENT_TYPE, idGroups, store);
	}
	
	int getMaxDays()
	{
		return maxDays;
	}
	
	void setMaxDays(int maxDays)
	{
		this.maxDays = maxDays;
	}
	
	int getMinDays()
	{
		return minDays;
	}
	
	void setMinDays(int minDays)
	{
		this.minDays = minDays;
	}
	
	@Override
	long[] fetchIds() throws Exception
	{
		int guard = $purgeGuard;
		long[] lastIds = getLastIds();
		long[] newLastIds = new long[lastIds.length];
		for (int i = 0; i < newLastIds.length; i++)
		{
			// Makes one service call per group, passing the store's authentication result, the
			// group's last id and 1; the id of the returned item becomes that group's new last id.
			newLastIds[i] = ((CalendarItem) RuntimeState.getService().invoke(serviceName, jsonName, ((FreedomDataStore) getDataStoreConnection()).authenticate(), new Long(lastIds[i]), new Integer(1))).getId();
			if (guard != 0)
				break;
		}
		
		return newLastIds;
	}
	
	@Override
	boolean accepts(Datum datum)
	{
		CalendarEventDatum ced = (CalendarEventDatum) datum;
		// Events of type 2 and recurring events are never reported as lying outside the window.
		if (ced.etype == 2)
			return false;
					
		if (ced.getRecurrencyType() != 0)
			return false;
		
		if (minDays == Integer.MIN_VALUE && maxDays == Integer.MAX_VALUE)
			return false;
			
		// The cast to long comes before the multiplication, so large day counts do not overflow
		// int: 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE.
		long minDate = System.currentTimeMillis() + ((long) minDays) * 86400000L;
		long maxDate = System.currentTimeMillis() + ((long) maxDays) * 86400000L;

		// Events outside the [minDays, maxDays] window are skipped
		if (ced.start_date > maxDate || ced.end_date < minDate)
		{
			if (Log.isLevelEnabled(154))
			{
				Log.logLevel(154, skipMessage + ced.title + " " + new Date(ced.start_date) + '-' + new Date(ced.end_date));
			}
			
			// With minDays -7 and maxDays 30, an event that ended ten days ago has an end_date
			// below minDate, so it is logged and true is returned.
			return true;
		}
			
		return false;
	}
	
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "\013;nZ1".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 49;
		return data;
	}
	
	/**
	 * Day offsets from now; a negative value reaches into the past.
	 */
	protected int minDays = Integer.MIN_VALUE;
	protected int maxDays = Integer.MAX_VALUE;

	private static final String serviceName = decode(toChars(""));
	private static final String jsonName = decode(toChars(""));
	private static final String skipMessage = decode(toChars(""));
	private static final ContentType CONTENT_TYPE = new ContentType(decode(toChars("")));
}
