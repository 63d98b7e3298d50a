/*
 * Turns a Date into text using a per-user pattern, time zone and locale. The pattern getters read
 * a user preference through PreferenceService, falling back to a fixed default when the key is
 * null or the value is empty; the short and tiny time patterns are cut down from the time pattern.
 * formatDate maps a null pattern or one of the public token strings onto these getters. It then
 * formats with a SimpleDateFormat that may be cached in a map the caller supplies.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.util.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class UserDateFormat
{

    /**
     * Strings a caller can pass to formatDate as the pattern. Each one selects a user pattern
     * rather than being used as a pattern itself.
     */
    public static final String DATETIME_TOKEN;
    public static final String DATE_TOKEN;
    public static final String TIME_TOKEN;
    public static final String SHORT_TIME_TOKEN;
    public static final String TINY_TIME_TOKEN;
    public static final String TODAY_TOKEN;
    /**
     * Indexed table of texts filled by the static block; members refer to entries only by
     * position.
     */
    private static String decodedStrings[];

    /**
     * Assigns the six tokens and the thirteen table entries once, when the class is initialised.
     */
    static
    {
        String strings[] = new String[13];
        DATETIME_TOKEN = decodeString(prepareChars(""));
        TIME_TOKEN = decodeString(prepareChars(""));
        TINY_TIME_TOKEN = decodeString(prepareChars(""));
        SHORT_TIME_TOKEN = decodeString(prepareChars(""));
        DATE_TOKEN = decodeString(prepareChars(""));
        TODAY_TOKEN = decodeString(prepareChars(""));
        strings[0] = decodeString(prepareChars(""));
        strings[1] = decodeString(prepareChars(""));
        strings[2] = decodeString(prepareChars(""));
        strings[3] = decodeString(prepareChars(""));
        strings[4] = decodeString(prepareChars(""));
        strings[5] = decodeString(prepareChars(""));
        strings[6] = decodeString(prepareChars(""));
        strings[7] = decodeString(prepareChars(""));
        strings[8] = decodeString(prepareChars(""));
        strings[9] = decodeString(prepareChars(""));
        strings[10] = decodeString(prepareChars(""));
        strings[11] = decodeString(prepareChars(""));
        strings[12] = decodeString(prepareChars(""));
        decodedStrings = strings;
    }

    /**
     * Passes [2], [6] and [8] to getUserPreferenceOrConfiguration. A null key, or a null or empty
     * result, gives default [7].
     */
    public static String getDatePattern(UserKey k)
        throws Exception
    {
        String s = null;
        if(k != null)
            s = PreferenceService.instance.getUserPreferenceOrConfiguration(k, decodedStrings[2], decodedStrings[6], decodedStrings[8], null);
        if(s == null || s.length() == 0)
            s = decodedStrings[7];
        return s;
    }

    /**
     * Same lookup as getDatePattern with entries [1] and [3], and default [0].
     */
    public static String getShortDatePattern(UserKey k)
        throws Exception
    {
        String s = null;
        if(k != null)
            s = PreferenceService.instance.getUserPreferenceOrConfiguration(k, decodedStrings[2], decodedStrings[1], decodedStrings[3], null);
        if(s == null || s.length() == 0)
            s = decodedStrings[0];
        return s;
    }

    /**
     * Same lookup with entries [11] and [10], and default [9]. The short and tiny patterns are
     * both derived from this one.
     */
    public static String getTimePattern(UserKey k)
        throws Exception
    {
        String s = null;
        if(k != null)
            s = PreferenceService.instance.getUserPreferenceOrConfiguration(k, decodedStrings[2], decodedStrings[11], decodedStrings[10], null);
        if(s == null || s.length() == 0)
            s = decodedStrings[9];
        return s;
    }

    /**
     * Removes text [12] from the time pattern through TextUtils.replace.
     */
    public static String getShortTimePattern(UserKey k)
        throws Exception
    {
        String s = getTimePattern(k);
        return TextUtils.replace(s, decodedStrings[12], "");
    }

    /**
     * Starts from the same cut-down pattern as getShortTimePattern and applies one further
     * replacement.
     */
    public static String getTinyTimePattern(UserKey k)
        throws Exception
    {
        String s = getTimePattern(k);
        s = TextUtils.replace(s, decodedStrings[12], "");
        s = TextUtils.replace(s, "", "");
        return s;
    }

    /**
     * Shorthand with no replacement message, no zero-date check and no cache.
     */
    public static String formatDate(UserKey k, Date d, String s)
        throws Exception
    {
        return formatDate(k, d, s, null, false, null);
    }

    /**
     * Resolves s first. Null means date pattern, a space, then time pattern; DATETIME_TOKEN gives
     * the date pattern alone and DATE_TOKEN the short date pattern. The time tokens give their
     * matching time patterns, and any other string is passed to SimpleDateFormat unchanged.
     */
    public static String formatDate(UserKey k, Date d, String s, String msgKey, boolean replaceDateZero, Map simpleDateFormats)
        throws Exception
    {
        TimeZone tz = null;
        int i = DatabaseDialect.debugLimit;
        // A null key uses the JVM default zone; otherwise the user's zone comes from
        // CalendarSearcher.
        if(k == null) {
            tz = TimeZone.getDefault();
            if(i != 0)
                tz = CalendarSearcher.getTimeZone(k);
        } else {
            tz = CalendarSearcher.getTimeZone(k);
        }
        // missing dates and dates within the first year after the epoch give the message instead
        if(replaceDateZero && (d == null || d.getTime() < 31536000000L)) {
            // The bound 31536000000 ms is 365 × 86400000 ms. A given msgKey is returned as the
            // text itself; otherwise message [5] is looked up for the user.
            if(msgKey == null)
                msgKey = Messages.getMessage(k, decodedStrings[5]);
            if(i == 0)
                return msgKey;
        }
        resolve: {
            if(s == null) {
                s = (new StringBuffer()).append(getDatePattern(k)).append(" ").append(getTimePattern(k)).toString();
                if(i == 0)
                    break resolve;
            }
            if(s.equals(DATETIME_TOKEN)) {
                s = getDatePattern(k);
                if(i == 0)
                    break resolve;
            }
            if(s.equals(DATE_TOKEN)) {
                s = getShortDatePattern(k);
                if(i == 0)
                    break resolve;
            }
            if(s.equals(TIME_TOKEN)) {
                s = getTimePattern(k);
                if(i == 0)
                    break resolve;
            }
            if(s.equals(SHORT_TIME_TOKEN)) {
                s = getShortTimePattern(k);
                if(i == 0)
                    break resolve;
            }
            if(s.equals(TINY_TIME_TOKEN)) {
                s = getTinyTimePattern(k);
                if(i == 0)
                    break resolve;
            }
            // Compares year, month and day of the current time and of d, both in the user's zone.
            // A d earlier on the current day gives only the time pattern, and a d on any other day
            // gives date pattern, space, time pattern.
            if(s.equals(TODAY_TOKEN)) {
                GregorianCalendar cal = null;
                cal = new GregorianCalendar(tz);
                int y1 = cal.get(Calendar.YEAR);
                int m1 = cal.get(Calendar.MONTH);
                int d1 = cal.get(Calendar.DAY_OF_MONTH);
                cal.setTime(d);
                int y2 = cal.get(Calendar.YEAR);
                int m2 = cal.get(Calendar.MONTH);
                int d2 = cal.get(Calendar.DAY_OF_MONTH);
                if(d1 == d2 && m1 == m2 && y1 == y2) {
                    s = getTimePattern(k);
                    if(i == 0)
                        break resolve;
                }
                s = (new StringBuffer()).append(getDatePattern(k)).append(" ").append(getTimePattern(k)).toString();
            }
        }
        // The cache key joins the resolved pattern, separator [4] and the user's language, so one
        // pattern in two languages gets separate formats. The time zone is not part of the key.
        String lang = Messages.getLocaleFor(k);
        DateFormat dateFormat = null;
        String mapKey = (new StringBuffer()).append(s).append(decodedStrings[4]).append(lang).toString();
        if(simpleDateFormats != null)
            dateFormat = (DateFormat)simpleDateFormats.get(mapKey);
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat(s, Messages.toLocale(lang));
            if(simpleDateFormats != null)
                simpleDateFormats.put(mapKey, dateFormat);
        }
        // Set on every call because a cached format may last have been used with another zone. If
        // tz is null, the format keeps whatever zone it already had.
        if(tz != null)
            dateFormat.setTimeZone(tz);
        return dateFormat.format(d);
    }

    /**
     * Copies s into a new array. A one-character text has its character XORed with 0x51 before
     * decodeString.
     */
    private static char[] prepareChars(String s) {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x51;
        return chars;
    }

    /**
     * XORs each character in place with keys 123, 48, 67, 69, 81, repeating every five positions,
     * then interns the result. For example, position 6 gives 6 % 5 = 1 and key 48.
     */
    private static String decodeString(char chars[]) {
        int len = chars.length;
        for(int i = 0; i < len; ++i)
            chars[i] ^= (char)((i % 5 == 0) ? 123 : (i % 5 == 1) ? 48 : (i % 5 == 2) ? 67 : (i % 5 == 3) ? 69 : 81);
        return (new String(chars)).intern();
    }
 

}
