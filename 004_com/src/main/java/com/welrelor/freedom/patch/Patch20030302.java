package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Schema patch that runs dialect-specific update statements.
 */
public class Patch20030302 implements DbSchemaPatch {

    private static String[] encodedStrings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };

    public void apply(ServerContext sc) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        sc.getRegistry().log(1, encodedStrings[1]);
        switch (DatabaseDialect.getDialectCode()) {
        case 0:
            new SimpleUpdate(encodedStrings[4]).prepare().execute();
            new SimpleUpdate(encodedStrings[2]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        case 1:
            new SimpleUpdate(encodedStrings[7]).prepare().execute();
            new SimpleUpdate(encodedStrings[6]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        case 2:
            new SimpleUpdate(encodedStrings[0]).prepare().execute();
            new SimpleUpdate(encodedStrings[3]).prepare().execute();
            if (!stopEarly) {
                return;
            }
            // falls through when the flag is set
        default:
            throw new Exception(new StringBuffer().append(encodedStrings[5]).append(DatabaseDialect.getDialectCode())
                    .toString());
        }
    }

    private static char[] toXorChars(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 7;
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
                cshift = '+';
            }
            else if (op == 1) {
                cshift = ')';
            }
            else if (op == 2) {
                cshift = 'N';
            }
            else if (op == 3) {
                cshift = 'f';
            }
            else {
                cshift = '\u0007';
            }
            chars[xormask] = (char)(chars[xormask] ^ cshift);
        }
        return new String(chars).intern();
    }

}
