/*
 * Adds the same eight blob columns to two tables. Each column name is one prefix from Z followed
 * by a digit from 0 to 7. One definitions array is built once and passed to both addColumns calls,
 * first for Z[1] and then for Z[0].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;

public class Patch20040614 implements DbSchemaPatch {


    public void apply(ServerContext server) throws Exception {
        boolean er = PatchDbUtil.stopRequested;
        AbstractLogger logger = server.getErrorLogger();
        logger.logMessageAt(1, Z[3]);

        TableColumnDefinition[] tcds = new TableColumnDefinition[8];

        for (int i = 0; i < 8; i++) {
            // The name is the prefix joined with the loop index, so i = 3 gives the prefix
            // followed by "3".
            tcds[i] = new TableColumnDefinition(Z[2]+i, TableColumnDefinition.blobType);
            if (er)
                break;
        }

        PatchDbUtil.addColumns(Z[1], tcds);
        PatchDbUtil.addColumns(Z[0], tcds);

    }

    private static String[] Z = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 5;

        return chars;
    }

    private static String fromXorChars(final char chars[]) {
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "zSTq\005".charAt(i % 5);

        return new String(chars).intern();
    }
}
