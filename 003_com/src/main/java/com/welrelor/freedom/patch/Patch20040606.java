/*
 * Adds four columns to one table as a schema patch. It logs a progress message and then passes
 * PatchDbUtil.addColumns the table name and four column definitions: three share one type string
 * and a size of 255, and the fourth is an integer. Table, column and message names all come from
 * Z.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;

public class Patch20040606 implements DbSchemaPatch {


    public void apply(ServerContext server) throws Exception {
        AbstractLogger logger = server.getErrorLogger();
        logger.logMessageAt(1, Z[5]);
        PatchDbUtil.addColumns(Z[2], new TableColumnDefinition[]{
                new TableColumnDefinition(Z[6], Z[0], 255),
                new TableColumnDefinition(Z[1], Z[0], 255),
                new TableColumnDefinition(Z[4], Z[0], 255),
                new TableColumnDefinition(Z[3], TableColumnDefinition.intType)
            }
        );

    }

    /**
     * Built once at class load, in declaration order, by the two helpers below; apply reads every
     * index from 0 to 6.
     */
    private static String[] Z = {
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
            chars[0] ^= 112;

        return chars;
    }

    /**
     * XORs each char with the key char at position i % 5, so the key repeats every five chars,
     * then interns the result.
     */
    private static String fromXorChars(final char chars[]) {
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "\034W8yp".charAt(i % 5);

        return new String(chars).intern();
    }
}
