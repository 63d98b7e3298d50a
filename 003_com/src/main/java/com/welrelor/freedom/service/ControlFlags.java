package com.welrelor.freedom.service;

/**
 * Control-flow flag that CalendarService's loops read; it stays 0.
 */
public class ControlFlags {
    public static int loopFlag;
}
