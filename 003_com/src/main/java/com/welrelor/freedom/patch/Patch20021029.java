/*
 * Schema patch whose apply stores the context, logs a start message and calls migrate. Migrate
 * runs a fixed sequence of named statements chosen by the dialect code: four for code 1, three for
 * code 0 and two for code 2. An unknown code throws an Exception. PatchDbUtil.stopRequested, read
 * once, makes each case fall into the next one, so with the flag set, all nine statements for code
 * 1 run before the throw.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20021029 implements DbSchemaPatch {
    private ServerContext context;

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
                    "")),
    };

    /**
     * Runs the statements for the current database dialect.
     *
     * @throws Exception if the dialect is not supported
     */
    private void migrate() throws Exception {
        // The flag is copied once, so every case in this call sees the same value.
        boolean stopRequested = PatchDbUtil.stopRequested;

        // Each case falls through to the next only when the flag is set.
        switch (DatabaseType.getDialectCode()) {
            // The statements run one at a time. If one throws, the rest are skipped, and nothing
            // here undoes the ones already run.
            case 1:
                new NamedStatement(strings[9]).prepare().executeUpdate2();
                new NamedStatement(strings[8]).prepare().executeUpdate2();
                new NamedStatement(strings[0]).prepare().executeUpdate2();
                new NamedStatement(strings[3]).prepare().executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            // Example: with code 0 and the flag clear, strings[5], strings[4] and strings[1] run
            // in that order, and then migrate returns.
            case 0:
                new NamedStatement(strings[5]).prepare().executeUpdate2();
                new NamedStatement(strings[4]).prepare().executeUpdate2();
                new NamedStatement(strings[1]).prepare().executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            case 2:
                new NamedStatement(strings[7]).prepare().executeUpdate2();
                new NamedStatement(strings[2]).prepare().executeUpdate2();
                if (!stopRequested) {
                    return;
                }

            default:
                // Reached either by an unknown code or by falling through with the flag set. The
                // exception propagates out of apply.
                throw new Exception(strings[6]);
        }
    }

    public void apply(ServerContext context) throws Exception {
        // The context is kept in a field for the life of this instance. Migrate does not read it.
        this.context = context;
        AbstractLogger logger = context.getErrorLogger();
        logger.logMessageAt(1,
                strings[10]);

        // The start message is always logged before any statement runs, even when migrate then
        // throws.
        migrate();
    }

    public void release() {
        // empty
    }

    // Decodes the obfuscated string constants.
    private static char[] xorChars(String string) {
        // Strings shorter than two chars get their first char XORed with 109, the key xorDecode
        // uses at index 4.
        char[] ch = string.toCharArray();
        if (ch.length < 2) {
            ch[0] = (char) ((int) ch[0] ^ 109);
        }
        return ch;
    }

    /**
     * Each char is XORed in place with a key chosen by index mod 5, so index 9 gives 9 % 5 = 4 and
     * key 109. The result is then interned.
     */
    private static String xorDecode(char[] ch) {
        int len = ch.length;
        for (int i = 0; i < len ; i++) {
            switch (i % 5) {
                case 0: ch[i] = (char) ((int) ch[i] ^ 4); break;
                case 1: ch[i] = (char) ((int) ch[i] ^ 117); break;
                case 2: ch[i] = (char) ((int) ch[i] ^ 124); break;
                case 3: ch[i] = (char) ((int) ch[i] ^ 97); break;
                default: ch[i] = (char) ((int) ch[i] ^ 109); break;
            }
        }
        return new String(ch).intern();
    }            
}
