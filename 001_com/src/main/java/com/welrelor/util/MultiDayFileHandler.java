/*
 * Logs to per-level files whose names carry the current day. Every logging and header call first
 * checks rolloverTime. Because the field starts at 0, the first call rotates every level and
 * schedules the next rollover for just after the following midnight. The files themselves, and
 * prefix, suffix, levelCount and rotateLevel, come from BaseLogger.
 */
package com.welrelor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
    Logger handler that creates one file per logger level, and levels
    'flags'.  Log files are split by day.
 */
public class MultiDayFileHandler extends BaseLogger {
    private long rolloverTime;

    private SimpleDateFormat dateFormat;

    protected String buildFileName(int level, String levelString) {
        // The name is prefix, then ".flag_" plus the number when there is no level name, or "."
        // plus the name otherwise, then a yyyy-MM-dd date, then suffix. For example, level 3 with
        // no name gives prefix + ".flag_3." + date + suffix.
        StringBuffer sb = new StringBuffer(prefix);

        if (levelString == null) {
            sb.append(".flag_").append(level);
        }
        else {
            sb.append('.').append(levelString);
        }
        sb.append('.');

        Date date = new Date();

        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        sb.append(dateFormat.format(date));
        sb.append(suffix);

        return sb.toString();
    }

    // At the moment, we roll the logs over even when logging large amounts
    // of data over midnight.
    private void rotateIfDue() {
        // Every level is rotated together, then the deadline moves to the next day.
        if (System.currentTimeMillis() > rolloverTime) {
            for (int i = 0; i < levelCount; ++i) {
                rotateLevel(i);
            }
            scheduleNextRollover();
        }
    }

    /**
     * The deadline is 00:00:01 tomorrow in the default time zone. Milliseconds keep their current
     * value because they are not set.
     */
    private void scheduleNextRollover() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
        cal.set(GregorianCalendar.HOUR_OF_DAY, 00);
        cal.set(GregorianCalendar.MINUTE, 00);
        cal.set(GregorianCalendar.SECOND, 1);
        rolloverTime = cal.getTime().getTime();
    }

    /**
     * Each override checks the rollover before delegating, so the entry goes to the file for the
     * current day.
     */
    @Override
    public void printSeparator(int level) {
        rotateIfDue();
        super.printSeparator(level);
    }

    @Override
    public void printHeader(int level) {
        rotateIfDue();
        super.printHeader(level);
    }

    @Override
    public void log(int level, String s, Throwable exception) {
        rotateIfDue();
        super.log(level, s, exception);
    }

    @Override
    public void log(int level, String s) {
        rotateIfDue();
        super.log(level, s);
    }

    @Override
    public void log(int level, Throwable exception) {
        rotateIfDue();
        super.log(level, exception);
    }
    
    /**
     * Reschedules from the current time without calling rotateLevel.
     */
    static void rotateNow(MultiDayFileHandler mdfh_) {
        mdfh_.scheduleNextRollover();
    }
    static long getRolloverTime(MultiDayFileHandler mdfh_) {
        return mdfh_.rolloverTime;
    }

    public MultiDayFileHandler(int maxLevel, String filePrefix) {
        super(maxLevel, filePrefix);
    }
}
