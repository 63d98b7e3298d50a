/*
 * Shared base for components carrying dates: it parses and formats date, date-time and duration
 * text, using format strings and regular expressions that a static initializer builds once from
 * literals passed through decode. Time-zone context comes from the parent, which is cast to
 * VCalendarComponent and supplies the zone, the daylight rule, the time zone component used when
 * writing date-times, and the version string that decides isUtc. Subclasses such as VEvent write
 * properties with the add helpers and read them back with parseDateTime and parseDuration.
 */
package com.welrelor.versit;

import com.welrelor.util.ThreadLocalMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A component which contains date-related information.
 */

abstract class VersitDateBase extends VersitComponent {
    /**
     * Whole-text patterns for date-only and date-time values, used by isDateOnly and
     * isDateOrDateTime.
     */
    public static Pattern dateOnlyPattern;

    public static Pattern dateTimePattern;

    public static Pattern hoursPattern;

    /**
     * Each unit pattern is matched against a complete duration string by parseDuration, and its
     * first group holds that unit's count.
     */
    public static Pattern daysPattern;

    public static Pattern minutesPattern;

    public static Pattern secondsPattern;

    public static Pattern weeksPattern;

    /**
     * The size-8 format used to parse dates.
     */
    public static String dateFormat;

    /**
     * Format used for parsing any text whose length is not 8, and for every date-time this class
     * writes.
     */
    public static String dateTimeFormat;

    /**
     * Holds the value last computed by isUtc; utcResolved decides whether it is computed again.
     */
    private boolean utc;

    private boolean utcResolved;

    private static String[] S = { decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")) };

    protected boolean isUtc() throws VersitException {
        if (!utcResolved) {
            // The parent must be a VCalendarComponent; the flag is derived from its version
            // string.
            VCalendarComponent parent = (VCalendarComponent) this.parent;
            utc = parent.getVersion().startsWith("");
        }

        return utc;
    }

    public TimeZone getTimeZone() throws VersitException {
        VCalendarComponent parent = (VCalendarComponent) this.parent;

        // A component without a parent falls back to the JVM default zone.
        if (parent == null)
            return TimeZone.getDefault();

        return parent.getTimeZone();
    }

    static {
        dateTimeFormat = decode(decode(""));
        dateFormat = decode(decode(""));

        dateOnlyPattern = Pattern.compile(
                decode(decode("")));

        dateTimePattern = Pattern.compile(
                decode(decode("")));

        daysPattern = Pattern.compile(
                decode(decode("")));

        hoursPattern = Pattern.compile(
                decode(decode("")));

        minutesPattern = Pattern.compile(
                decode(decode("")));

        secondsPattern = Pattern.compile(
                decode(decode("")));

        weeksPattern = Pattern.compile(
                decode(decode("")));
    }

    public static boolean isDateOnly(String text) {
        final Pattern pattern = dateOnlyPattern;
        final Matcher matcher = pattern.matcher(text);

        return matcher.matches();
    }

    public static boolean isDateOrDateTime(String text) {
        boolean rval = isDateOnly(text);
        if (!rval) {
            rval = dateTimePattern.matcher(text).matches();
        }

        return rval;
    }

    /**
     * Parses a date without a time.
     * 
     * @param text date text
     * @return the date object
     * @throws VersitException
     */

    public static Date parseDate(String text, TimeZone timeZone)
            throws VersitException {
        try {
            // A new SimpleDateFormat is built per call because instances keep mutable parse state;
            // a ParseException is caught and turned into a VersitException that carries the text.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(timeZone);
            return sdf.parse(text);
        } catch (ParseException e) {
        }

        throw new VersitException(S[0] + text);
    }

    /**
     * Parses a date with a time.
     * 
     * @param text
     * @return the date object
     * @throws VersitException
     */

    public Date parseDateTime(String text) throws VersitException {
        try {
            // Exactly 8 characters selects the date-only format; the length is checked before any
            // trailing character is stripped.
            SimpleDateFormat sdf = (text.length() == 8 ? new SimpleDateFormat(
                    dateFormat)
                    : new SimpleDateFormat(dateTimeFormat));

            TimeZone timeZone;
            boolean isUtc;
            // The first branch drops the final character and parses in the S[1] zone, which also
            // skips the daylight step below; the other branch uses this component's zone.
            if (text.endsWith("")) {
                timeZone = TimeZone.getTimeZone(S[1]);
                text = text.substring(0, text.length() - 1);
                isUtc = true;
            } else {
                timeZone = getTimeZone();
                isUtc = false;
            }

            sdf.setTimeZone(timeZone);
            Date rval = sdf.parse(text);

            VCalendarComponent parent = (VCalendarComponent) this.parent;
            if (!isUtc) {
                // make the time relative to the daylight information. Is daylight is
                // active at the time, set it with the proper adjustment.
                if (parent != null) {
                    long millis = rval.getTime();
                    TimeRule daylight = parent.getDaylightInfo();

                    // The daylight rule is tested at the instant from the first parse; when it is
                    // active, the same text is parsed again in the rule's zone, so the result
                    // reflects that offset.
                    if (daylight != null && daylight.isActive(millis)) {
                        sdf.setTimeZone(daylight.timeZone);
                        rval = sdf.parse(text);
                    }
                }
            }

            return rval;
        } catch (ParseException e) {
        }

        throw new VersitException(S[0] + text);
    }

    /**
     * Formats a date as a UTC date-time.
     */

    public static String formatUtcDateTime(Date date) throws VersitException {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(S[1]));

        return sdf.format(date) + "";
    }

    /**
     * Formats a date-time.
     * 
     * @param date input date
     * @param utc whether to format the date as UTC
     */

    protected String formatDateTime(Date date, boolean utc)
            throws VersitException {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);

        // The UTC branch formats in the S[1] zone and returns at once; otherwise the zone comes
        // from getTimeZone, which falls back to the JVM default without a parent.
        if (utc) {
            sdf.setTimeZone(TimeZone.getTimeZone(S[1]));
            return sdf.format(date) + "";
        } else {
            sdf.setTimeZone(getTimeZone());
        }

        String rval = sdf.format(date);
        return rval;
    }

    /**
     * Formats a date without time.
     * 
     * @param date date to format
     */

    protected String formatDate(Date date) throws VersitException {
        // No zone is set, so the formatter keeps the JVM default zone, unlike parseDate, which
        // takes one explicitly.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    /**
     * Adds a date-time property to this component.
     * 
     * @param name property name
     * @param time date time to set
     */

    protected void addDateTime(String name, Date time) throws VersitException {
        // A per-thread flag stored under S[2] in ThreadLocalMap selects UTC formatting; when it is
        // absent the local form is used.
        Boolean utc = (Boolean) ThreadLocalMap.lookup(S[2]);
        if (utc == null) {
            utc = Boolean.FALSE;
        }
        String timeStr = formatDateTime(time, utc.booleanValue());

        VCalendarComponent parent = (VCalendarComponent) this.parent;
        TimeZoneComponent timeZone = null;

        if (parent != null) {
            timeZone = parent.findTimeZoneProperty();
        }

        Property property = new Property(name);
        // When the parent calendar declares a time zone component with an id, that id is attached
        // as parameter S[3] next to the value.
        if (timeZone != null) {
            String timeZoneId = timeZone.getTimeZoneId();
            if (timeZoneId != null) {
                property.addParameter(S[3], timeZoneId);
            }
        }
        property.setValue(timeStr);
        addProperty(property);
    }

    protected void addDate(String name, Date date) throws VersitException {
        String value = formatDate(date);

        Property property = new Property(name);
        // The date is tagged with parameter S[4]=S[5] and added with addProperty, whereas
        // addUtcDateTime goes through setProperty.
        property.addParameter(S[4], S[5]);
        property.setValue(value);

        addProperty(property);
    }

    protected void addUtcDateTime(String name, Date date)
            throws VersitException {
        String dateStr = formatDateTime(date, true);

        setProperty(name, dateStr);
    }

    /**
     * The pattern must match the whole string; group 1 is then parsed as an int, and a non-match
     * gives 0.
     */
    private int matchInt(Pattern pattern, String string) {
        Matcher m = pattern.matcher(string);
        if (m.matches()) {
            String num = m.group(1);
            return Integer.parseInt(num);
        }

        return 0;
    }

    protected long parseDuration(String text) {
        long rval = 0;
        // Every unit whose pattern matches the whole text is added, and multiplying by a long unit
        // size keeps the sum in long arithmetic; a days count of 2 adds 2 * 86400000 = 172800000.
        rval += matchInt(daysPattern, text) * 86400000L;
        rval += matchInt(hoursPattern, text) * 3600000L;
        rval += matchInt(minutesPattern, text) * 60000L;
        rval += matchInt(secondsPattern, text) * 1000L;
        rval += matchInt(weeksPattern, text) * 604800000L;

        // A leading '-' negates the total, so signed offsets come back negative.
        if (text.charAt(0) == '-') {
            rval = -rval;
        }

        return rval;
    }

    protected OffsetPair parsePeriod(String period) throws VersitException {
        int slashAt = period.indexOf('/');
        if (slashAt == -1) {
            // Text without a '/' separator cannot be split into start and end, so a
            // VersitException naming the text is thrown.
            throw new VersitException(S[6] + period);
        }

        Date start = parseDateTime(period.substring(0, slashAt));
        Date end;
        // A 'P' right after the slash marks a duration; substring(slashAt + 2) skips both the
        // slash and the 'P'.
        if (period.charAt(slashAt + 1) == 'P') {
            long durationMs = parseDuration(period.substring(slashAt + 2));

            end = new Date(start.getTime() + durationMs);
            // A negative duration puts end before start, so the two are swapped to keep start no
            // later than end; a duration of -3600000 gives a period that ends at the parsed start.
            if (end.getTime() < start.getTime()) {
                Date tmp = end;
                end = start;
                start = tmp;
            }
        } else {
            end = parseDateTime(period.substring(slashAt + 1));
        }

        return new OffsetPair(start, end);
    }

    /**
     * Copies the text into a new char array; when it has fewer than two characters, the first one
     * is XORed with 50.
     */
    private static char[] decode(String s) {
        char[] student = s.toCharArray();
        if (student.length < 2) {
            student[0] ^= 50;
        }
        return student;
    }

    /**
     * XORs each char of the given array in place with a five-character key, cycling by index
     * modulo 5, and interns the resulting string.
     */
    private static String decode(char[] malicious) {
        int bumcrack = malicious.length;
        for (int ouch = 0; bumcrack > ouch; ouch++)
            malicious[ouch] ^= (char) ("9" + "P8" + "i" + "2").charAt(ouch % 5);
        String is = new String(malicious);
        return is.intern();
    }
}
