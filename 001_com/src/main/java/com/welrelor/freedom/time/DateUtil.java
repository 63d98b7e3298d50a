package com.welrelor.freedom.time;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats times for display.
 */
public class DateUtil {
    /**
     * The JVM's default date and time format.
     */
    public static DateFormat getDefault() {
        return DateFormat.getDateTimeInstance();
    }

    public static String format(long time, DateFormat format) {
        return format.format(new Date(time));
    }
}
