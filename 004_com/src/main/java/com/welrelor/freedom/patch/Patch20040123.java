/*
 * Runs a dialect-specific series of schema statements that includes one statement for each of
 * seven numbered tables. It then runs one closing statement for every dialect code, with its first
 * parameter bound to the int 0. Each numbered statement is built in a shared StringBuffer from a
 * prefix, the number and a suffix, and the buffer is cleared after each use.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * Schema patch whose statements depend on the database dialect; seven
 * numbered tables are handled in a loop.
 */
public class Patch20040123 implements DbSchemaPatch {
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
    
    public void apply(ServerContext context) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        
        final StringBuffer b = new StringBuffer();
        context.getRegistry().logMessage(1, strings[4]);
        
        // a case continues into the next one when stopEarly is set
        switch (DatabaseDialect.getDialectCode()) {
            // Without stopEarly, code 0 runs strings[8], seven numbered statements, strings[2] and
            // strings[7]. Code 4 and codes 1 and 3 each run their own series, and other codes run
            // none.
            case 0:
                new SimpleUpdate(strings[8])
                        .prepare().rowCount();
                
                // For i = 3 the text is strings[11], then "3", then strings[9]; i runs from 0 to
                // 6.
                for (int i = 0; i < 7; i++) {
                	new SimpleUpdate(
                	        b.append(strings[11])
                	            .append(i).append(strings[9])
                	            .toString()
                	).prepare().rowCount();
                    
                    // The buffer is cleared before the stopEarly check, so after a break the next
                    // case's loop starts from an empty buffer.
                    b.setLength(0);
                    
                    // With stopEarly, each loop runs only for table 0 and the switch falls
                    // through, so code 0 runs the statements of all three cases in turn.
                    if (stopEarly) {
                        break;
                    }
                }
                
                new SimpleUpdate(strings[2])
                        .prepare().rowCount();
                new SimpleUpdate(strings[7])
                        .prepare().rowCount();
                if (!stopEarly) {
                    break;
                }

            case 4:
                new SimpleUpdate(strings[10])
                        .prepare().rowCount();
            	// Uses the same prefix, strings[0], as the loop for codes 1 and 3, but with
            	// strings[6] as the suffix instead of strings[3].
            	for (int i = 0; i < 7; i++) {
                    new SimpleUpdate(
                            b.append(strings[0])
                                .append(i).append(strings[6])
                                .toString()
                    ).prepare().rowCount();
                    
                    b.setLength(0);
                    
                    if (stopEarly) {
                        break;
                    }
                }
                
                new SimpleUpdate(strings[5])
                        .prepare().rowCount();
                new SimpleUpdate(strings[13])
                        .prepare().rowCount();
                if (!stopEarly) {
                    break;
                }
                
            case 1:
            case 3:
            	// Codes 1 and 3 share this case, and both start with strings[10], as code 4 does.
            	new SimpleUpdate(strings[10])
                    .prepare().rowCount();
	            for (int i = 0; i < 7; i++) {
	                new SimpleUpdate(
	                        b.append(strings[0])
	                            .append(i).append(strings[3])
	                            .toString()
	                ).prepare().rowCount();
	                
	                b.setLength(0);
	                
	                if (stopEarly) {
	                    break;
	                }
	            }
	            new SimpleUpdate(strings[12])
	                .prepare().rowCount();
            
	            new SimpleUpdate(strings[13])
	                .prepare().rowCount();
                break;
        }
        
        RowCounter counter = new SimpleUpdate(strings[1])
    		.prepare();
        
		// Binds the int 0 at parameter position 1. This closing statement runs whatever the
		// dialect code, including codes with no case.
		counter.setIntAt(1, 0);
		
		counter.rowCount();
    }
    
    /** Trivial string encoder. */
    private static char[] encodeChars(final String str) {
        final char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0x63;
        }
        
        return chars;
    }
    
    /** Trivial string decoder. */
    private static String decodeString(final char[] chars) {
        final char[] results = chars;
        
        for (int i = 0, len = results.length; (len = len) > i; i++) {
            // XORs each char in place with a five-char key picked by position, then interns the
            // resulting String.
            results[i] ^= (new char[] {'z', 'Q', 'm', '_', 'c'})[i % 5];
        }
        
        return new String(results).intern();
    }
}
