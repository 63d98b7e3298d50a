/*
 * Logs the message held in Z[1], then runs the single SQL statement held in Z[0] through
 * PatchDbUtil.execute. Unlike the column patches in this package, it implements Patch rather than
 * DbSchemaPatch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;

public class Patch20040616 implements Patch {

    public void apply(ServerContext server) throws Exception {
        AbstractLogger logger = server.getErrorLogger();
        logger.logMessageAt(1, Z[1]);
        PatchDbUtil.execute(Z[0]);

    }

    private static String[] Z = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 44;

        return chars;
    }

    private static String fromXorChars(final char chars[]) {
        // Each char is XORed with the key char at i % 5 before the result is interned.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "\003\025\003\177,".charAt(i % 5);

        return new String(chars).intern();
    }
}
