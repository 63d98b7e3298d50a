/*
 * SimpleDateFormat built with a pattern that the static block computes once. create returns a new
 * parser on each call, and parseDate delegates to parse.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.util.CharUnpacker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser extends SimpleDateFormat {
    private static String pattern;

    private DateParser() {
        super(pattern);
    }

    public static DateParser create() {
        return new DateParser();
    }

    public Date parseDate(String date)
            throws Exception {
        return super.parse(date);
    }

    static {
        pattern = CharUnpacker.unpackDashed(-9192167888201439668L);
        // The pattern's first two characters are repeated in front of it; a pattern shorter than
        // two characters would make substring throw.
        pattern = pattern.substring(0, 2) + pattern;
    }
}
