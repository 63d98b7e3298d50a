/*
 * Logs a message through the registry, then runs update statements chosen by the database dialect
 * code. Code 0 runs entries 3 and 2 after the switch. Code 1 runs entries 3 and 1, and when
 * PatchDbUtil.stopEarly is set it goes on to 3 and 2, so entry 3 runs twice. Any other code only
 * logs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Schema patch that runs update statements for dialect codes 0 and 1.
 */
public class Patch20030405 implements DbSchemaPatch {

    private static String[] encodedStrings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };

    public void apply(ServerContext sc) throws Exception {
        sc.getRegistry().log(1, encodedStrings[0]);
        switch (DatabaseDialect.getDialectCode()) {
        case 0:
            // This is a break rather than a return, so control leaves the switch and reaches the
            // two statements after it.
            break;
        case 1:
            new SimpleUpdate(encodedStrings[3]).prepare().execute();
            new SimpleUpdate(encodedStrings[1]).prepare().execute();
            // With the flag set, this break sends code 1 on to the shared statements below.
            // Without the flag, the method returns here.
            if (PatchDbUtil.stopEarly) {
                break;
            }
            return;
        default:
            return;
        }
        new SimpleUpdate(encodedStrings[3]).prepare().execute();
        new SimpleUpdate(encodedStrings[2]).prepare().execute();
    }

    private static char[] toXorChars(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '7';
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
            // Position 3 gives 3 % 5 = 3 and is XORed with 'b'. Position 5 starts the five-char
            // cycle again.
            op = shift % 5;
            char cshift;
            if (op == 0) {
                cshift = '\u001d';
            }
            else if (op == 1) {
                cshift = 'l';
            }
            else if (op == 2) {
                cshift = '6';
            }
            else if (op == 3) {
                cshift = 'b';
            }
            else {
                cshift = '7';
            }
            chars[xormask] = (char)(chars[xormask] ^ cshift);
        }
        return new String(chars).intern();
    }

}
