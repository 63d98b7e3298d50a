/*
 * Runs one schema statement chosen by the database dialect code: strings[2] for code 0 and
 * strings[0] for codes 1, 3 and 4, with no statement for other codes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * Schema patch whose statements depend on the database dialect.
 */
public class Patch20040124 implements DbSchemaPatch {
    /**
     * Three texts decoded once when the class loads; index 1 is the log message.
     */
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    public void apply(ServerContext context) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        
        context.getRegistry().logMessage(1, strings[1]);
        
        // a case continues into the next one when stopEarly is set
        switch (DatabaseDialect.getDialectCode()) {
            // With stopEarly, code 0 falls through both later cases, so strings[2] runs and then
            // strings[0] runs twice; code 4 likewise runs strings[0] twice.
            case 0:
        	    new SimpleUpdate(strings[2])
                    .prepare().rowCount();
                if (!stopEarly) {
                    break;
                }
                
            case 4:
                new SimpleUpdate(strings[0])
                        .prepare().rowCount();
                if (!stopEarly) {
                    break;
                }
                
            case 1:
            case 3:
                new SimpleUpdate(strings[0])
                        .prepare().rowCount();
                break;
        }
    }
    
    /** Trivial string encoder. */
    private static char[] encodeChars(final String str) {
        final char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0x58;
        }
        
        return chars;
    }
    
    /** Trivial string decoder. */
    private static String decodeString(final char[] chars) {
        final char[] results = chars;
        
        for (int i = 0, len = results.length; (len = len) > i; i++) {
            // The key repeats every five chars, and the results overwrite the input array before
            // the interned String is built.
            results[i] ^= (new char[] {'\'', '\u0018', 'i', 'D', 'X'})[i % 5];
        }
        
        return new String(results).intern();
    }
}
