/*
 * Schema patch that always registers a message. Only when DatabaseDialect reports dialect code 1
 * does it prepare two SimpleUpdate statements and call rowCount on them. Any other dialect gets
 * the registration alone.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040226 implements DbSchemaPatch {

    private static String[] stringTable;
    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
        };
    }

    public void apply(ServerContext cache) throws Exception {
        cache.getRegistry().register(1, stringTable[1]);

        if (DatabaseDialect.getDialectCode()==1) {
            // The order is fixed: entry 2 runs before entry 0. Neither returned count is examined.
            new SimpleUpdate(stringTable[2]).prepare().rowCount();
            new SimpleUpdate(stringTable[0]).prepare().rowCount();
        }
    }
    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            baseChars[0] ^= 51;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char [] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            // As in the other patches, the XOR key is picked by index mod 5.
            xorMe[i] ^= (  ((i % 5) == 0)  ?  21  :  ((i % 5) == 1)  ?  10  :  ((i % 5) == 2)  ?  127  :  ((i % 5) == 3)  ?  122  :  51  );
        }
        return new String(xorMe).intern();
    }

}
