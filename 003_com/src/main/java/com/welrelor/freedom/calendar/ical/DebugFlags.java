package com.welrelor.freedom.calendar.ical;

/**
 * Flag that ConfigSourceFactory and DomainReport test before leaving a branch; it stays false.
 */
public class DebugFlags {
    public static boolean testMode;
}
