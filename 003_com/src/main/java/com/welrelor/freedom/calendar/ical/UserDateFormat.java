package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Defines and returns formatting patterns that may be used in a java.text.SimpleDateFormat.
 * Patterns equal to one of this class' tokens are replaced by the matching
 * pattern from the user's configuration or preferences.
 */
public class UserDateFormat {

    public static final String shortDateToken;
    public static final String longDateToken;
    public static final String timeToken;
    public static final String dateTimeToken;
    public static final String fullToken;
    public static final String todayToken;

    private static String[] strings;

    static {
        strings = new String[13];
        dateTimeToken = decode(toChars(""));
        todayToken = decode(toChars("")); // a recognizer token for abbreviating the date element only when it is the current day.
        shortDateToken = decode(toChars(""));
        longDateToken = decode(toChars(""));
        timeToken = decode(toChars(""));
        fullToken = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
    }

    /**
     * The short date pattern for a specified user.
     */
    public static String shortDatePattern(UserKey user)
        throws Exception {
        String pattern = null;
        if(user != null)
            pattern = UserPreferenceService.instance.getUserPreferenceOrConfiguration(user, strings[0], strings[3], strings[2], null);
        if(pattern == null || pattern.length() == 0)
            pattern = strings[1];
        return pattern;
    }

    /**
     * The long date pattern for a specified user.
     */
    public static String longDatePattern(UserKey user)
        throws Exception {
        String pattern = null;
        if(user != null)
            pattern = UserPreferenceService.instance.getUserPreferenceOrConfiguration(user, strings[0], strings[5], strings[6], null);
        if(pattern == null || pattern.length() == 0)
            pattern = strings[7];
        return pattern;
    }

    /**
     * The time pattern for a specified user.
     */
    public static String timePattern(UserKey user)
        throws Exception {
        String pattern = null;
        if(user != null)
            pattern = UserPreferenceService.instance.getUserPreferenceOrConfiguration(user, strings[0], strings[10], strings[11], null);
        if(pattern == null || pattern.length() == 0)
            pattern = strings[12];
        return pattern;
    }

    /**
     * The simple time pattern for a specified user.
     * This is the time pattern with one fixed token removed.
     */
    public static String simpleTimePattern(UserKey user)
        throws Exception {
        String pattern = timePattern(user);
        return StringUtils.replaceAll2(pattern, strings[4], "");
    }

    /**
     * The plain time pattern for a specified user.
     * This is the simple time pattern passed through one more replacement.
     */
    public static String plainTimePattern(UserKey user)
        throws Exception {
        String pattern = timePattern(user);
        pattern = StringUtils.replaceAll2(pattern, strings[4], "");
        return StringUtils.replaceAll2(pattern, "", "");
    }

    /**
     * Formats the specified time defined by the specified pattern in the specified
     * user's configured time zone and locale.
     */
    public static String formatDate(UserKey user, Date date, String pattern)
        throws Exception {
        return formatDate(user, date, pattern, null, false, null);
    }

    /**
    * Formats the specified time defined by the specified pattern in the specified
    * user's configured time zone and locale. If todayPattern is set and the date
    * is null or before 1971, the nullDateDefault is returned.
    * Date patterns exactly equal to one of this class' tokens are substituted
    * with the matching pattern defined in the caller's configuration or preferences.
    * The map is a cache for java.text.DateFormat instances.
    */
    public static String formatDate(UserKey user, Date date, String pattern,
     String nullDateDefault, boolean todayPattern, Map fmtMap)
        throws Exception {
        final boolean $instruments = DatabaseType.testMode;

        TimeZone zone = null;
        if(user == null)
        {
            zone = TimeZone.getDefault();
            if($instruments)
            {
                zone = CalendarService.getTimeZone(user);
            }
        }
        else
        {
            zone = CalendarService.getTimeZone(user);
        }
        if(todayPattern && (date == null || date.getTime() < 31536000000l)) // 1971
        {
            if(nullDateDefault == null)
                nullDateDefault = MessageCatalog.getMessage(user, strings[8]);
            if(!$instruments)
            {
                return nullDateDefault;
            }
        }
        resolvePattern:
        {
            if(pattern == null)
            {
                pattern = shortDatePattern(user) + " " + timePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(shortDateToken))
            {
                pattern = shortDatePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(longDateToken))
            {
                pattern = longDatePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(timeToken))
            {
                pattern = timePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(dateTimeToken))
            {
                pattern = simpleTimePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(fullToken))
            {
                pattern = plainTimePattern(user);
                if(!$instruments)
                {
                    break resolvePattern;
                }
            }
            if(pattern.equals(todayToken))
            {
                GregorianCalendar calendar = new GregorianCalendar(zone);
                int todayYear = calendar.get(GregorianCalendar.YEAR);
                int todayMonth = calendar.get(GregorianCalendar.MONTH);
                int todayDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);
                calendar.setTime(date);
                if(calendar.get(GregorianCalendar.DAY_OF_MONTH) == todayDay && calendar.get(GregorianCalendar.MONTH) == todayMonth && calendar.get(GregorianCalendar.YEAR) == todayYear)
                {
                    pattern = timePattern(user);
                    if(!$instruments)
                    {
                        break resolvePattern;
                    }
                }
                pattern = shortDatePattern(user) + " " + timePattern(user);
            }
        }
        DateFormat fmt = null;
        String localeName = MessageCatalog.getUserLocaleName(user);
        String key = pattern + strings[9] + localeName;
        if(fmtMap != null)
            fmt = (DateFormat)fmtMap.get(key);
        if(fmt == null)
        {
            fmt = new SimpleDateFormat(pattern, MessageCatalog.parseLocale(localeName));
            if(fmtMap != null)
                fmtMap.put(key, fmt);
        }
        if(zone != null)
            fmt.setTimeZone(zone);
        return fmt.format(date);
    }

    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 9;
        }
        return c;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decode(char[] c) {
        int i = 0;
        for(int l=c.length;i<l;i++) {
            int k = 0;
            switch(i % 5) {
                case 0: k = 54; break;
                case 1: k = 19; break;
                case 2: k = 14; break;
                case 3: k = 50; break;
                default: k = 9;
            }
            c[i] = (char)(c[i] ^ k);
        }
        return new String(c).intern();
    }
}
