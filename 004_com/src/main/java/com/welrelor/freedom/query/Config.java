package com.welrelor.freedom.query;

/**
 * Flags that the records, handlers and Settings of this package test before leaving a loop or
 * branch; they stay false.
 */
public class Config {
    public static boolean verbose;
    public static boolean loopGuard;
    public static boolean fallThrough;
}
