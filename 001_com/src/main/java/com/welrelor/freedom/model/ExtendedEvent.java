package com.welrelor.freedom.model;

/**
 * Calendar event with extra flags and counts, all false or 0 at start.
 */
public class ExtendedEvent extends CalendarEvent
{
    public ExtendedEvent(String title)
    {
        super(title);
    }

    public boolean hidden2;

    public boolean confirmed;

    public long reminderMinutes;

    public int repeatCount;

    /** Takes the rights of the calendar that the event is shown in (as the controller sets them). */
    public void setCalendar(SharedCalendar calendar)
    {
        confirmed = calendar.writable;
        hidden2 = calendar.shareable;
    }
}
