/*
 * Parses and formats the date-time, date, duration and period values used by calendar components,
 * and stores dates as content-line properties. A date-time is parsed with a fresh SimpleDateFormat
 * in a chosen zone. A value carrying the UTC marker is read in UTC. Any other value is read in the
 * parent calendar's zone, then parsed again in the daylight rule's zone if the first result falls
 * inside that rule's range. Both the zone lookup and the version check read `parent` cast to
 * VersitCalendar, so a component uses calendar settings only once it is attached to one. When
 * dates are written as properties, a per-thread flag from ThreadLocalMap decides whether they are
 * written in UTC.
 */
package com.welrelor.versit;

import com.welrelor.util.ThreadLocalMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractVersitDates extends VersitObject
{
    /**
     * Messages, parameter names, the UTC zone id and the thread-flag key, each looked up by index
     * below and built once when the class loads.
     */
    private static String[] strings = {
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
    };

    /**
     * SimpleDateFormat patterns. The constants below copy these values at class initialisation, so
     * a later assignment to these public fields changes the formatters built here but not
     * DATE_TIME_FORMAT or DATE_FORMAT.
     */
    public static String dateTimePattern = fromXorChars(toXorChars("")); //$NON-NLS-1$
    public static String datePattern = fromXorChars(toXorChars("")); //$NON-NLS-1$
    // the patterns under the names that the callers use (a UTC value is the same pattern, its zone set to UTC)
    public static final String DATE_TIME_FORMAT = dateTimePattern, DATE_TIME_FORMAT_UTC = dateTimePattern, DATE_FORMAT = datePattern;

    /**
     * Cached result of isVersionOne(); it is reused only while hasVersion is true.
     */
    private boolean isVersionOne;
    private boolean hasVersion;

    /**
     * Used with matches(), so the whole string must fit the pattern, not just a prefix.
     */
    public static Pattern dateTimeRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$

    /**
     * Each duration pattern captures its count in group 1. parseDurationPart uses matches(), so a
     * pattern yields a value only when it spans the whole duration text.
     */
    public static Pattern dayDurationRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$
    public static Pattern hourDurationRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$
    public static Pattern minuteDurationRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$
    public static Pattern secondDurationRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$
    public static Pattern weekDurationRegex = Pattern.compile(fromXorChars(toXorChars(""))); //$NON-NLS-1$

    /**
     * Decides the version from the prefix of the parent calendar's UID. The parent must be a
     * VersitCalendar with a non-null UID, because the cast and startsWith run without checks.
     */
    protected boolean isVersionOne()
    throws VersitException
    {
        if(!hasVersion) {
            VersitCalendar ical = (VersitCalendar) parent;
            String uid = ical.getUid();
            if(uid.startsWith("")) { //$NON-NLS-1$
                isVersionOne = true;
            } else {
                isVersionOne = false;
            }
        }
        return isVersionOne;
    }

    /**
     * Without a parent calendar the JVM default zone is used, so the same text can parse to
     * different instants on machines with different defaults.
     */
    public TimeZone getTimeZone()
    throws VersitException
    {
        VersitCalendar ical = (VersitCalendar) parent;
        if(ical == null) {
            return TimeZone.getDefault();
        } else {
            return ical.getDaylightZone();
        }
    }

    public static boolean isDateTimeString(String s)
    {
        Matcher m = dateTimeRegex.matcher(s);
        return m.matches();
    }

    /**
     * Reads a date-only value as midnight of that day in the given zone. A parse failure becomes a
     * VersitException whose message ends with the rejected text.
     */
    public static Date parseDateInZone(String str, TimeZone timeZone)
    throws VersitException
    {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            sdf.setTimeZone(timeZone);
            return sdf.parse(str);
        } catch(ParseException p) {
            throw new VersitException(strings[4] + str);
        }
    }

    public Date parseDateTime(String dateTimeString)
    throws VersitException
    {
        boolean flag = VersitObject.reuseFlag;
        try {
            SimpleDateFormat sdf;
            // Under version one an 8-character value holds only a date, so it is parsed with the
            // date pattern; when reuseFlag is set the date-time pattern is used instead.
            if(isVersionOne() && (dateTimeString.length() == 8)) {
                sdf = new SimpleDateFormat(datePattern);
                if(flag) {
                    sdf = new SimpleDateFormat(dateTimePattern);
                }
            } else {
                sdf = new SimpleDateFormat(dateTimePattern);
            }

            TimeZone timeZone;
            boolean isUtc = false;
            // The trailing marker is cut off before parsing so the rest fits the pattern, and the
            // value is read in UTC; with reuseFlag set, the calendar zone is used and the value is
            // treated as local.
            if(dateTimeString.endsWith("")) { //$NON-NLS-1$
                timeZone = TimeZone.getTimeZone(strings[5]);
                dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 1);
                isUtc = true;
                if(flag) {
                    timeZone = getTimeZone();
                    isUtc = false;
                }
            } else {
                timeZone = getTimeZone();
            }

            sdf.setTimeZone(timeZone);
            Date date = sdf.parse(dateTimeString);
            VersitCalendar ical = (VersitCalendar) parent;
            // Only local values get this second pass. If the instant from the first parse lies in
            // the daylight rule's range, the same text is parsed again in the rule's zone, so the
            // wall-clock time gets the daylight offset. UTC values skip it because their instant
            // is already fixed.
            if(!isUtc && ical != null) {
                long millis = date.getTime();
                ZoneRule rule = ical.getDaylightRange();
                if(rule != null && rule.containsTime(millis)) {
                    sdf.setTimeZone(rule.timeZone);
                    date = sdf.parse(dateTimeString);
                }
            }
            return date;
        } catch (ParseException p) {
            throw new VersitException(strings[4] + dateTimeString);
        }
    }

    /**
     * With generateUtc the UTC form with its marker is returned. Otherwise, or when reuseFlag is
     * set, the date is written in the component's own zone without a marker.
     */
    protected String formatDateTime(Date date, boolean generateUtc)
    throws VersitException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern);
        String result;
        if(generateUtc) {
            result = formatUtcDateTime(date);
            if(!VersitObject.reuseFlag) {
                return result;
            }
        }
        sdf.setTimeZone(getTimeZone());
        result = sdf.format(date);
        return result;
    }

    /** Formats a date-time in UTC. */
    public static String formatUtcDateTime(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern);
        sdf.setTimeZone(TimeZone.getTimeZone(strings[5]));
        return sdf.format(date) + ""; //$NON-NLS-1$
    }

    /**
     * No zone is set here, so the day is taken in the JVM default zone, which can differ from the
     * calendar zone used by formatDateTime.
     */
    protected String formatDate(Date date)
    throws VersitException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        return sdf.format(date);
    }

    /**
     * The per-thread flag under the key in strings[2] chooses UTC output; if it is missing, local
     * time is written. A zone-id parameter is added only when the parent calendar has a time-zone
     * component whose id is not null.
     */
    protected void addDateTimeProperty(String name, Date date)
    throws VersitException
    {
        Boolean generateUtcFlag = (Boolean) ThreadLocalMap.lookup(strings[2]);
        if(generateUtcFlag == null) {
            generateUtcFlag = Boolean.FALSE;
        }
        String value = formatDateTime(date, generateUtcFlag.booleanValue());
        VersitCalendar parentCalendar = (VersitCalendar) parent;
        TimeZoneComponent component = null;
        if(parentCalendar != null) {
            component = parentCalendar.findTimeZoneProperty();
        }
        ContentLine contentLine = new ContentLine(name);
        if(component != null) {
            String value2 = component.getTimeZoneId();
            if(value2 != null) {
                contentLine.addParameter(strings[3], value2);
            }
        }
        contentLine.setValue(value);
        addProperty(contentLine);
    }

    /**
     * Writes a date-only line marked with the parameter pair from strings[0] and strings[1], so
     * readers can tell it apart from a date-time.
     */
    protected void addDateProperty(String name, Date date)
    throws VersitException
    {
        String value = formatDate(date);
        ContentLine contentLine = new ContentLine(name);
        contentLine.addParameter(strings[0], strings[1]);
        contentLine.setValue(value);
        addProperty(contentLine);
    }

    /**
     * Always writes UTC, whatever the per-thread flag says, and goes through setValue rather than
     * adding a new line.
     */
    protected void addUtcDateTimeProperty(String name, Date date)
    throws VersitException
    {
        String value = formatDateTime(date, true);
        setValue(name, value);
    }

    /**
     * Returns 0 when the string does not match as a whole. A matched count too large for an int
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int parseDurationPart(Pattern pattern, String s)
    {
        Matcher m = pattern.matcher(s);
        if(m.matches()) {
            String v = m.group(1);
            return Integer.parseInt(v);
        } else {
            return 0;
        }
    }

    /**
     * Adds up the parts in milliseconds; for example, day 1 plus hour 2 gives 86400000 + 7200000 =
     * 93600000. Multiplying by long literals keeps large week or day counts from overflowing int.
     */
    protected long parseDuration(String s)
    {
        long offsetMillis = parseDurationPart(dayDurationRegex, s) * 24L * 60L * 60L * 1000L +
            parseDurationPart(hourDurationRegex, s) * 60L * 60L * 1000L +
            parseDurationPart(minuteDurationRegex, s) * 60L * 1000L +
            parseDurationPart(secondDurationRegex, s) * 1000L +
            parseDurationPart(weekDurationRegex, s) * 7L * 24L * 60L * 60L * 1000L;

        // The sign comes only from the first character, so an empty string throws
        // StringIndexOutOfBoundsException here.
        char c = s.charAt(0);
        if (c == '-') {
            return -offsetMillis;
        } else {
            return offsetMillis;
        }
    }

    protected DateRange parsePeriod(String s)
    throws VersitException
    {
        String iCalPeriod = strings[6];

        // A period must contain a slash between its two parts; without one, the error message ends
        // with the whole input.
        int slashOffset = s.indexOf('/');
        if(slashOffset == -1) {
            throw new VersitException(iCalPeriod + s);
        }

        Date begin = parseDateTime(s.substring(0, slashOffset));
        if(s.charAt(slashOffset + 1) == 'P') {
            long duration = parseDuration(s.substring(slashOffset + 2));
            Date end = new Date(begin.getTime() + duration);
            if(end.getTime() < begin.getTime()) {
                Date swap = end;
                end = begin;
                begin = swap;
            }
        }

        Date end = parseDateTime(s.substring(slashOffset + 1));
        return new DateRange(begin, end);
    }

    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if(result.length < 2) {
            result[0] ^= 0x55;
        }
        return result;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, so the
     * passed array is changed; the resulting string is interned.
     */
    private static String fromXorChars(char[] result)
    {
        for(int index = 0, length = result.length; index < length; index++) {
            int xorKey;
            switch(index % 5) {
                case 0: xorKey = 126; break;
                case 1: xorKey = 126; break;
                case 2: xorKey = 16; break;
                case 3: xorKey = 70; break;
                default: xorKey = 85; break;
            }
            result[index] ^= xorKey;
        }
        return new String(result).intern();
    }
}
