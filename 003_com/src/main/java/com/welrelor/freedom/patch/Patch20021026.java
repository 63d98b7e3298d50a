/*
 * Schema patch that logs a start message and then runs one named statement chosen by the database
 * dialect code. Each case uses break rather than return, so a supported dialect leaves the switch
 * and then runs one final statement shared by all dialects. An unknown code throws an Exception.
 * PatchDbUtil.stopRequested, read once, makes each case fall into the next one, which ends at that
 * throw.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20021026 implements DbSchemaPatch {
    private static String[] strings = {xorDecode(xorChars(
            "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),
            xorDecode(xorChars(
                    "")),};

    public void apply(ServerContext context) throws Exception {
        boolean stopRequested = PatchDbUtil.stopRequested;

        AbstractLogger logger = context.getErrorLogger();
        logger.logMessageAt(1,
                strings[2]);

        // Each case falls through to the next only when the flag is set.
        switch (DatabaseType.getDialectCode()) {
            // Example: with code 0 and the flag clear, strings[5] runs, the case breaks, and then
            // strings[4] runs.
            case 1:
                new NamedStatement(strings[0]).prepare().executeUpdate2();
                if (!stopRequested) {
                    break;
                }

            case 0:
                new NamedStatement(strings[5]).prepare().executeUpdate2();
                if (!stopRequested) {
                    break;
                }

            case 2:
                new NamedStatement(strings[3]).prepare().executeUpdate2();
                if (!stopRequested) {
                    break;
                }

            default:
                // This throw skips the shared statement below, so that statement never runs for an
                // unknown code or when the flag is set.
                throw new Exception(strings[1]);
        }

        // Runs after whichever dialect statement was chosen. Its order after that statement is
        // fixed by the switch.
        new NamedStatement(strings[4]).prepare().executeUpdate2();
    }

    public void release() {
        // empty
    }

    // Decodes the obfuscated string constants.
    private static char[] xorChars(String string) {
        // Strings shorter than two chars get their first char XORed with 122, the key xorDecode
        // uses at index 4.
        char[] ch = string.toCharArray();
        if (ch.length < 2) {
            ch[0] = (char) ((int) ch[0] ^ 122);
        }
        return ch;
    }

    /**
     * Each char is XORed in place with the key for its index mod 5, so index 1 uses key 3. The
     * result is then interned.
     */
    private static String xorDecode(char[] ch) {
        int len = ch.length;
        for (int i = 0; i < len ; i++) {
            switch (i % 5) {
                case 0: ch[i] = (char) ((int) ch[i] ^ 116); break;
                case 1: ch[i] = (char) ((int) ch[i] ^ 3); break;
                case 2: ch[i] = (char) ((int) ch[i] ^ 79); break;
                case 3: ch[i] = (char) ((int) ch[i] ^ 74); break;
                default: ch[i] = (char) ((int) ch[i] ^ 122); break;
            }
        }
        return new String(ch).intern();
    }            
}
