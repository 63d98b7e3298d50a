/*
 * Drops the same four columns from each of two tables, with one of the four column names chosen by
 * the database dialect code. Code 0 uses one name, codes 1, 3 and 4 share a second, and every
 * other code uses a third. If the stop flag is set before the patch starts, the third name is used
 * whatever the code. Both dropColumns calls get an identical four-name list, first for Z[1] and
 * then for Z[0].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.util.AbstractLogger;

public class Patch20040614b implements DbSchemaPatch {


    public void apply(ServerContext server) throws Exception {
        boolean er = PatchDbUtil.stopRequested;
        AbstractLogger logger = server.getErrorLogger();
                String contactProfileColumn;

                // The dialect code is read once; for example, code 3 falls into the case shared
                // with 1 and 4.
                switch (DatabaseType.getDialectCode()) {
                case 0:
                        contactProfileColumn = Z[6];
                        break;

                case 1:
                case 3:
                case 4:
                        contactProfileColumn = Z[8];
                        break;

                default:
                        contactProfileColumn = Z[5];
                }
                if (er)
                        contactProfileColumn = Z[5];

        logger.logMessageAt(1, Z[4]);
        // The progress message is logged before either drop runs, so it appears even if a drop
        // throws.
        PatchDbUtil.dropColumns(Z[1], new String[]{Z[3], contactProfileColumn, Z[2], Z[7]});
        PatchDbUtil.dropColumns(Z[0], new String[]{Z[3], contactProfileColumn, Z[2], Z[7]});

    }

    private static String[] Z = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 73;

        return chars;
    }

    private static String fromXorChars(final char chars[]) {
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "\t%\007\\I".charAt(i % 5);

        return new String(chars).intern();
    }
}
