/*
 * Schema patch that registers a message and then runs SimpleUpdate statements chosen by dialect
 * code: four for code 4, four for code 0, two for code 1, and none for any other code. The three
 * checks are separate ifs that each call getDialectCode again, so a single block runs as long as
 * that call returns the same value each time.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040226a implements DbSchemaPatch {

    private static String[] stringTable;
    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
        };
    }

    public void apply(ServerContext cache) throws Exception {
        cache.getRegistry().register(1, stringTable[2]);

        if (DatabaseDialect.getDialectCode()==4) {
            new SimpleUpdate(stringTable[1]).prepare().rowCount();
            new SimpleUpdate(stringTable[5]).prepare().rowCount();

            new SimpleUpdate(stringTable[0]).prepare().rowCount();
            // Entry 8 is the last statement in both the dialect 4 and the dialect 0 sequences.
            // Each sequence runs it only after its own three preceding statements.
            new SimpleUpdate(stringTable[8]).prepare().rowCount();
        }
        if (DatabaseDialect.getDialectCode()==0) {
            new SimpleUpdate(stringTable[3]).prepare().rowCount();
            new SimpleUpdate(stringTable[9]).prepare().rowCount();

            new SimpleUpdate(stringTable[6]).prepare().rowCount();
            new SimpleUpdate(stringTable[8]).prepare().rowCount();
        }
        // Dialect 1 runs only two statements and does not use entry 8.
        if (DatabaseDialect.getDialectCode()==1) {
            new SimpleUpdate(stringTable[4]).prepare().rowCount();
            new SimpleUpdate(stringTable[7]).prepare().rowCount();
        }
    }
    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            // For one-char input this key is 31, the same value decodeString uses at position 4 of
            // its five-value cycle.
            baseChars[0] ^= 31;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char [] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            xorMe[i] ^= (  ((i % 5) == 0)  ?  116  :  ((i % 5) == 1)  ?  9  :  ((i % 5) == 2)  ?  6  :  ((i % 5) == 3)  ?  71  :  31  );
        }
        return new String(xorMe).intern();
    }

}
