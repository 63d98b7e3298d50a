package com.welrelor.freedom.sync;

/**
 * Control-flow flag that CalendarSearchDao reads; it stays false.
 */
public class ControlFlags {
    public static boolean active;
}
