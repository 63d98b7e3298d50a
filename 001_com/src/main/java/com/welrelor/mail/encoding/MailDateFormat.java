/*
 * Formats a date as English weekday, day, month, year and time, followed by a numeric zone offset
 * such as +0530. The offset is the default zone's raw offset in minutes, plus 60 when the date
 * falls in daylight time. The method is synchronized because it shares its format objects.
 */
package com.welrelor.mail.encoding;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MailDateFormat
{
    private static DateFormat dateFormat = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
    private static DecimalFormat twoDigitFormat;
    private static TimeZone timeZone;
    public static synchronized String formatDate(Date date) {
        StringBuffer buf = new StringBuffer(dateFormat.format(date));
        buf.append(' ');
        TimeZone system = TimeZone.getDefault();
        // Example: a raw offset of -5 hours is -300 minutes; in daylight time it becomes -240 and
        // prints -0400.
        int offset = system.getRawOffset()/1000/60;
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(date)) {
            offset += 60; // DST.
        }
        if (offset >= 0) {
            buf.append('+');
        } else {
            buf.append('-');
        }
        offset = Math.abs(offset);
        buf.append(twoDigitFormat.format(offset/60));
        buf.append(twoDigitFormat.format(offset%60));        
        return buf.toString();
    }
    static {
        twoDigitFormat = new DecimalFormat("00");
        timeZone = TimeZone.getDefault();
    }
}
