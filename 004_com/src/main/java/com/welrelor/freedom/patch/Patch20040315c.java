/*
 * Schema patch that logs a message and runs a single SimpleUpdate. Its SQL text is table entry 2
 * joined to the dialect template that DatabaseDialect returns for entry 0. Unlike the neighbouring
 * patches, it has no dialect branch and runs for every dialect.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040315c implements DbSchemaPatch {

    private static String[] stringTable;

    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),

        };
    }

    public void apply(ServerContext cache) throws Exception {
        cache.getRegistry().logMessage(1, stringTable[1]);

        // Entry 2 is the prefix, and the template result is appended directly after it with no
        // separator added here, so the two pieces must fit together as written.
        new SimpleUpdate(stringTable[2] + DatabaseDialect.getTemplate(stringTable[0])).prepare().rowCount();

    }

    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            baseChars[0] ^= 73;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char[] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            xorMe[i] ^= (  ((i % 5) == 0)  ?  97  :  ((i % 5) == 1)  ?  46  :  ((i % 5) == 2)  ?  94  :  ((i % 5) == 3)  ?  56  :  73  );
        }
        return new String(xorMe).intern();
    }

}
