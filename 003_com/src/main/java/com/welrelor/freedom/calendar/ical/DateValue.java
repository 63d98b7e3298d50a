/*
 * A java.util.Date that adds a strict before-test and gives the size of its millisecond time
 * without the sign; neither method changes the date.
 */
package com.welrelor.freedom.calendar.ical;

import java.util.Date;

public class DateValue extends Date {

	public DateValue() {
		super();
	}

	public DateValue(long time) {
		super(time);
	}

	public boolean isBefore(Date d) {
		return compareTo(d) < 0;
	}

	public long absoluteTime() {
		long time = getTime();
		if (time > 0)
			return time;
		return -time;
	}
}
