package com.welrelor.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Set of utility functions to perform calculations with dates and hours.
 */
public class CalendarUtils {

    /**
     * Return a Calendar instance representing the next hour:minute from now.
     *
     * @param hour     Hour that we want to reach
     * @param minute   Minute of that hour.
     */
    static public Calendar nextOccurrence(int hour, int minute) {
        // Seconds and milliseconds keep their current values; only the day, hour and minute are
        // changed.
        GregorianCalendar now = new GregorianCalendar();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        // The test is strict, so a target equal to the current hour and minute stays today. Called
        // at 10:30 with (9, 0), the result is tomorrow at 09:00.
        if (currentHour > hour || (currentHour == hour && currentMinute > minute))
            now.add(Calendar.DAY_OF_MONTH, 1);
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        return now;
    }

    /**
     * Check if two Calendar instances are in the same day.
     */
    static public boolean isSameDay(Calendar c1, Calendar c2) {
        if (LeveledLogger.getInstance().isLevelEnabled(LeveledLogger.INFO)) {
            LeveledLogger.getInstance().log(LeveledLogger.INFO, "isSameDay: " +
                c1.get(Calendar.YEAR) + ' ' + c1.get(Calendar.DAY_OF_YEAR) + ' ' +
                c2.get(Calendar.YEAR) + ' ' + c2.get(Calendar.DAY_OF_YEAR));
        }
        // Each calendar's fields are read in its own time zone, so two instants can share a day in
        // one zone and not in another.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
               c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calculate the number of weeks between two calendars.
     *
     * @param c1   - The first Calendar.
     * @param c2   - The second calendar.
     * @return int - Number of weeks between calendars.
     */
    static public int weeksBetween(Calendar c1, Calendar c2) {
        // Hours are truncated toward zero, and the result is positive when c1 is later. For 252
        // hours (1.5 weeks) Math.round gives 2; for -252 it gives -1.
        long hours = (c1.getTime().getTime() - c2.getTime().getTime()) / (1000 * 60 * 60);
        return (int) (hours % (24*7) != 0 ? Math.round((double) hours / (24*7)) : hours / (24*7));
    }

    /**
     * Calculate the number of days between two calendars.
     *
     * @param c1   - The first Calendar.
     * @param c2   - The second calendar.
     * @return int - Number of days between calendars.
     */
    static public int daysBetween(Calendar c1, Calendar c2) {
        // The division truncates toward zero, so 47 hours gives 1 and -47 gives -1.
        long t1 = c1.getTime().getTime() + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET);
        long t2 = c2.getTime().getTime() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET);
        return (int) ((t1 - t2) / (1000 * 60 * 60 * 24));
    }

    /**
     * Calculate the number of months between two calendars.
     *
     * @param c1   - The first Calendar.
     * @param c2   - The second calendar.
     * @return int - Number of months between calendars.
     */
    static public int monthsBetween(Calendar c1, Calendar c2) {
        // Only the year and month fields count, not the day. For c1 in March 2021 and c2 in
        // November 2020: 1 * 12 + (2 - 10) = 4.
        return yearsBetween(c1, c2) * 12 + (c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH));
    }

    /**
     * Calculate the number of years between two calendars.
     *
     * @param c1   - The first Calendar.
     * @param c2   - The second calendar.
     * @return int - Number of years between calendars.
     */
    static public int yearsBetween(Calendar c1, Calendar c2) {
        // Only the year fields count, so Dec 31 and the next Jan 1 are one year apart.
        return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
    }

    /**
     * Index 0..11 maps to the Calendar month constants in calendar order.
     */
    static private int[] monthValues = {
        Calendar.JANUARY,   Calendar.FEBRUARY,   Calendar.MARCH,
        Calendar.APRIL,     Calendar.MAY,        Calendar.JUNE,
        Calendar.JULY,      Calendar.AUGUST,     Calendar.SEPTEMBER,
        Calendar.OCTOBER,   Calendar.NOVEMBER,   Calendar.DECEMBER
    };

    /**
     * Return the nth-month value -- this normalizes between
     * Calendar.MONTH month values and a contiguous numeric scale.
     *
     * @param n to convert.
     * @return Month value.
     */
    static public int monthValueAt(int n) {
        if (n < 0 || n >= monthValues.length)
            throw new RuntimeException("Invalid number:" + n);
        return monthValues[n];
    }

    /**
     * Return the index value of the month -- this is the opposite function
     * to monthValueAt.
     *
     * @param n of the month.
     * @return index value.
     */
    static public int monthIndexOf(int n) {
        for (int i = 0; i < monthValues.length; ++i)
            if (monthValues[i] == n)
                return i;
        // Any value that is not one of the twelve month constants ends here.
        throw new RuntimeException("Invalid month:" + n);
    }

    /**
     * Index 0 is Sunday and index 6 is Saturday.
     */
    static private int[] dayOfWeekValues = {
        Calendar.SUNDAY,   Calendar.MONDAY,   Calendar.TUESDAY,
        Calendar.WEDNESDAY,  Calendar.THURSDAY,  Calendar.FRIDAY,  Calendar.SATURDAY
    };

    /**
     * Return the nth-day of week value -- this normalizes between
     * Calendar.DAY_OF_WEEK values and a contiguous numeric scale.
     *
     * @param n to convert.
     * @return week value.
     */
    static public int dayOfWeekValueAt(int n) {
        if (n < 0 || n >= dayOfWeekValues.length)
            throw new RuntimeException("Invalid number:" + n);
        return dayOfWeekValues[n];
    }

    /**
     * Return the index value of the week day -- this is the opposite function
     * to dayOfWeekValueAt.
     */
    static public int dayOfWeekIndexOf(int n) {
        for (int i = 0; i < dayOfWeekValues.length; ++i)
            if (dayOfWeekValues[i] == n)
                return i;
        throw new RuntimeException("Invalid day of week:" + n);
    }
}
