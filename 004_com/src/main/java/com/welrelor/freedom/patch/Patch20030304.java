/*
 * Logs a message through the server context's registry, then, only when the database dialect code
 * is 1, runs ten update statements through SimpleUpdate, each prepared and executed in turn. Every
 * other code gets only the log entry. The log message and the statement texts come from a static
 * array filled at class load, each entry passed through toXorChars and then xorDecode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Schema patch whose update statements run only for dialect code 1.
 */
public class Patch20030304 implements DbSchemaPatch {

    /**
     * Index 9 serves only as the log message. The other ten entries are statement texts, run in
     * the order fixed in apply, not by index.
     */
    private static String[] encodedStrings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };

    public void apply(ServerContext sc) throws Exception {
        sc.getRegistry().log(1, encodedStrings[9]);
        // There is no else branch, so any code other than 1 returns normally without running a
        // statement.
        if (DatabaseDialect.getDialectCode() == 1) {
            new SimpleUpdate(encodedStrings[8]).prepare().execute();
            new SimpleUpdate(encodedStrings[7]).prepare().execute();
            new SimpleUpdate(encodedStrings[5]).prepare().execute();
            new SimpleUpdate(encodedStrings[3]).prepare().execute();
            new SimpleUpdate(encodedStrings[2]).prepare().execute();
            new SimpleUpdate(encodedStrings[6]).prepare().execute();
            new SimpleUpdate(encodedStrings[1]).prepare().execute();
            new SimpleUpdate(encodedStrings[10]).prepare().execute();
            new SimpleUpdate(encodedStrings[4]).prepare().execute();
            new SimpleUpdate(encodedStrings[0]).prepare().execute();
            return;
        }
    }

    private static char[] toXorChars(final String text) {
        final char[] chars = text.toCharArray();
        // Only inputs shorter than two chars get this extra XOR on their first char, on top of the
        // per-position XOR applied later in xorDecode.
        if (chars.length < 2) {
            chars[0] ^= '\n';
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
            // The key repeats every five positions. For example, position 7 gives 7 % 5 = 2 and is
            // XORed with 'X', while position 10 returns to '@'.
            op = shift % 5;
            char cshift;
            if (op == 0) {
                cshift = '@';
            }
            else if (op == 1) {
                cshift = 'k';
            }
            else if (op == 2) {
                cshift = 'X';
            }
            else if (op == 3) {
                cshift = '^';
            }
            else {
                cshift = '\n';
            }
            chars[xormask] = (char)(chars[xormask] ^ cshift);
        }
        return new String(chars).intern();
    }

}
