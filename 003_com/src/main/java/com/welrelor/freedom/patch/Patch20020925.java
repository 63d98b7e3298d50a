/*
 * Schema patch that logs a start message and runs one named statement chosen by the database
 * dialect code. Codes 1, 0 and 2 each select a different statement, and any other code throws an
 * Exception whose message comes from the strings table. PatchDbUtil.stopRequested decides whether
 * a case returns after its statement or falls into the next case. With the flag set, every path
 * ends at the throw.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20020925 implements DbSchemaPatch {
    private static String[] strings = {xorDecode(xorChars(
            "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars("")),
    };

    public void apply(ServerContext context) throws Exception {
        // The flag is read once into a local, so a change to it during apply does not alter the
        // path taken.
        boolean stopRequested = PatchDbUtil.stopRequested;

        AbstractLogger logger = context.getErrorLogger();
        logger.logMessageAt(1,
                strings[0]);

        // Each case falls through to the next only when the flag is set.
        switch (DatabaseType.getDialectCode()) {
            // Example: with code 1 and the flag clear, only strings[3] runs. With the flag set,
            // strings[3], strings[1] and strings[4] all run, and then the default case throws.
            case 1:
                UpdateBinding ub = new NamedStatement(strings[3]).prepare();
                ub.executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            case 0:
                ub = new NamedStatement(strings[1]).prepare();
                ub.executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            case 2:
                ub = new NamedStatement(strings[4]).prepare();
                ub.executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            default:
                // Reached either by an unknown code or by falling through with the flag set. Any
                // statements already run are not undone here.
                throw new Exception(strings[2]);
        }
    }

    public void release() {
        /* no resources to release */
    }

    // Decodes the obfuscated string constants.
    private static char[] xorChars(String string) {
        // Strings shorter than two chars get their first char XORed with 111, the key xorDecode
        // uses at index 4.
        char[] ch = string.toCharArray();
        if (ch.length < 2) {
            ch[0] = (char) ((int) ch[0] ^ 111);
        }
        return ch;
    }

    /**
     * Each char is XORed in place with a key chosen by index mod 5, so index 5 wraps back to key
     * 89. The result is then interned.
     */
    private static String xorDecode(char[] ch) {
        int len = ch.length;
        for (int i = 0; i < len ; i++) {
            switch (i % 5) {
                case 0: ch[i] = (char) ((int) ch[i] ^ 89); break;
                case 1: ch[i] = (char) ((int) ch[i] ^ 87); break;
                case 2: ch[i] = (char) ((int) ch[i] ^ 14); break;
                case 3: ch[i] = (char) ((int) ch[i] ^ 1); break;
                default: ch[i] = (char) ((int) ch[i] ^ 111); break;
            }
        }
        return new String(ch).intern();
    }           
}
