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
}
