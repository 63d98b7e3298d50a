/*
 * Formats dates as text with one shared SimpleDateFormat fixed to a time zone at class load.
 * currentHttpDate reuses the formatted current time for up to a second, and formatDate remembers
 * the text produced for each Date in a map.
 */
package com.welrelor.freedom.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDateFormat {

    protected static SimpleDateFormat formatter = new SimpleDateFormat(fromXorChars(toXorChars("")),
            Locale.US);

    protected static final TimeZone gmtZone = TimeZone.getTimeZone(fromXorChars(toXorChars("")));

    static {
        // Runs after formatter and gmtZone are initialized, because static initializers run in
        // textual order.
        formatter.setTimeZone(gmtZone);
    }

    protected static long lastUpdate = 0L;

    protected static String cachedNow = null;

    protected static HashMap dateCache = new HashMap();

    public static String currentHttpDate() {
        long now = System.currentTimeMillis();
        // The unlocked test skips the lock on most calls; the second test inside the lock stops a
        // waiting thread from reformatting. Since lastUpdate starts at 0, the first call always
        // formats.
        if(now - lastUpdate > 1000) {
            synchronized (formatter) {
                if (now - lastUpdate > 1000) {
                    lastUpdate = now;
                    cachedNow = formatter.format(new Date(now));
                }
            }
        }
        return cachedNow;
    }

    public static String formatDate(Date date) {
        String formatted = (String)dateCache.get(date);
        if(formatted != null)
            return formatted;
        // Formatting is serialized on formatter because SimpleDateFormat keeps mutable state
        // between calls.
        synchronized (formatter) {
            formatted = formatter.format(date);
            dateCache.put(date, formatted);
            return formatted;
        }
    }

    private static char[] toXorChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 19;
        }
        return chars;
    }

    private static String fromXorChars(final char[] chars) {
        for (int x = 0, l = chars.length; x < l; x++) {
            switch (x % 5) {
                case 0:
                    chars[x] = (char) (chars[x] ^ 44);
                    break;
                case 1:
                    chars[x] = (char) (chars[x] ^ 47);
                    break;
                case 2:
                    chars[x] = (char) (chars[x] ^ 64);
                    break;
                case 3:
                    chars[x] = (char) (chars[x] ^ 53);
                    break;
                default:
                    chars[x] = (char) (chars[x] ^ 19);
            }
        }
        return new String(chars).intern();
    }
}
