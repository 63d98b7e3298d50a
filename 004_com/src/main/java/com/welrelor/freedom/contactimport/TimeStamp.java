/*
 * Date subclass. isBefore compares through compareTo, and getAbsoluteTime returns the epoch
 * milliseconds without their sign, so -5 becomes 5.
 */
package com.welrelor.freedom.contactimport;

import java.util.Date;

public class TimeStamp extends Date {
    public TimeStamp() {
    }

    public TimeStamp(long time) {
        super(time);
    }

    public boolean isBefore(Date other) {
        return compareTo(other) < 0;
    }

    public long getAbsoluteTime() {
        long t = getTime();
        return t > 0L ? t : -t;
    }
}
