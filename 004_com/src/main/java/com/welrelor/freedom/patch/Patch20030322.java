package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Schema patch that runs a dialect-specific update statement.
 */
public class Patch20030322 implements DbSchemaPatch {

    private static String[] encodedStrings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };

    public void apply(ServerContext sc) throws Exception {
        final boolean stopEarly = PatchDbUtil.stopEarly;
        sc.getRegistry().log(1, encodedStrings[1]);
        switch (DatabaseDialect.getDialectCode()) {
        case 0:
            new SimpleUpdate(encodedStrings[2]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        case 1:
            new SimpleUpdate(encodedStrings[4]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        case 2:
            new SimpleUpdate(encodedStrings[0]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        case 3:
            new SimpleUpdate(encodedStrings[0]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        default:
            throw new Exception(new StringBuffer().append(encodedStrings[3]).append(DatabaseDialect.getDialectCode())
                    .toString());
        }
    }

    private static char[] toXorChars(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'w';
        }
        return chars;
    }

    /** Decodes an obfuscated string constant with a rotating XOR key. */
    private static String xorDecode(final char[] chars) {
        final int xorlen = chars.length;
        int shift;
        int xormask;
        int op;
        for (shift = 0; shift < xorlen; ++shift) {
            xormask = shift;
            op = shift % 5;
            char cshift;
            if (op == 0) {
                cshift = 'j';
            }
            else if (op == 1) {
                cshift = '<';
            }
            else if (op == 2) {
                cshift = '_';
            }
            else if (op == 3) {
                cshift = '\u0005';
            }
            else {
                cshift = 'w';
            }
            chars[xormask] = (char)(chars[xormask] ^ cshift);
        }
        return new String(chars).intern();
    }

}
