/*
 * Schema patch that logs a message and runs updates chosen by dialect code through a switch whose
 * cases fall through when PatchDbUtil.stopEarly is true. With the flag false, a matched case runs
 * one update and returns. With it true, execution carries on through every later case down to case
 * 3.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040323b implements DbSchemaPatch {
    private static String[] stringTable;
    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
        };
    }

    public void apply(ServerContext cache) throws Exception {
        // The flag is read once, so every case in this call sees the same value.
        final boolean stopNow= PatchDbUtil.stopEarly;

        cache.getRegistry().logMessage(1, stringTable[0]);

        // For example, dialect 0 with the flag true runs entry 2 and then entry 1 three times
        // (cases 4, 1 and 3). With the flag false it runs only entry 2.
        switch (DatabaseDialect.getDialectCode()) {
            case 0:
                new SimpleUpdate(stringTable[2]).prepare().rowCount();
                if (!stopNow) {
                    return;
                }
                // fall through
            case 4:
                new SimpleUpdate(stringTable[1]).prepare().rowCount();
                if (!stopNow) {
                    return;
                }
                // fall through
            case 1:
                new SimpleUpdate(stringTable[1]).prepare().rowCount();
                if (!stopNow) {
                    return;
                }
                // fall through
            case 3:
                new SimpleUpdate(stringTable[1]).prepare().rowCount();
                break;
            // Dialect codes not listed here run no update after the log message.
            default:
                return;
        }
    }
    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            baseChars[0] ^= 64;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char [] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            xorMe[i] ^= (  ((i % 5) == 0)  ?  87  :  ((i % 5) == 1)  ?  23  :  ((i % 5) == 2)  ?  74  :  ((i % 5) == 3)  ?  24  :  64  );
        }
        return new String(xorMe).intern();
    }

}
