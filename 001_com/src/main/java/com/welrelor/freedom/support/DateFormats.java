package com.welrelor.freedom.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The date format of the dates kept in the settings (year-month-day). Each call gives a new
 * format, since a SimpleDateFormat is not safe to share between threads.
 */
public class DateFormats {
    public static DateFormat getFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
