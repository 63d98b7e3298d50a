package com.welrelor.freedom.webdav;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats of HTTP headers, in GMT: RFC 1123 (the one written), RFC 1036 and ANSI C.
 */
class DateFormats {
    static final SimpleDateFormat[] formats = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US)
    };

    static {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        for (int i = 0; i < formats.length; i++)
            formats[i].setTimeZone(gmt);
    }
}
