package com.welrelor.freedom.common;

/**
 * A reminder of a calendar event or task: the moment it is due (CalendarReminderSync keeps it as
 * its reminder time; CalendarService adds one under an event for each next reminder).
 */
public class CalendarReminderDatum extends Datum {
    private long time;

    public CalendarReminderDatum(long time) {
        super(Long.toString(time));
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
