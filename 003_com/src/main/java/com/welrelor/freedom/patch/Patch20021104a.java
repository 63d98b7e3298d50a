/*
 * Logs a message, then runs one SQL statement chosen by the database dialect code (0, 1 or 2), and
 * throws for any other code. Its texts come from a static table that two XOR helpers build when
 * the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.calendar.ical.DatabaseType;

public class Patch20021104a implements DbSchemaPatch {

    /**
     * Decoded once at class load and read by fixed index, so the order matters.
     */
    private static String[] encodedStrings = {
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
    };

    public void apply(ServerContext context) throws Exception {
        // When set, dialect 1 also runs the dialect 0 and dialect 2 statements, then reaches the
        // default throw.
        boolean stopRequested = PatchDbUtil.stopRequested;
        context.getErrorLogger().log(1, encodedStrings[2]);
        // Each dialect falls through to the next one while stopRequested is set
        switch (DatabaseType.getDialectCode()) {
            case 1:
                new NamedStatement(encodedStrings[4]).prepare().execute();
                if (!stopRequested) return;

            case 0:
                new NamedStatement(encodedStrings[3]).prepare().execute();
                if (!stopRequested) return;

            case 2:
                new NamedStatement(encodedStrings[1]).prepare().execute();
                if (!stopRequested) return;

            default:
                throw new Exception(encodedStrings[0]);
        }
    }

    public void cleanup() {
    }


    private static char[] xorToChars(String text) {
    	char[] chars = text.toCharArray();
    	// Only texts shorter than two chars get this extra XOR with key 90, which matches position
    	// 4.
    	if (chars.length < 2)
    		chars[0] = (char)(chars[0] ^ (char)90);
    	return chars;
    }


    private static String xorToString(char[] chars) {
    	for (int i = 0, length = chars.length; i < length; ++i) {
    		int key;
    		// Example: index 9 gives 9 % 5 = 4, so key 90.
    		switch (i % 5) {
    			case 0:
    				key = 42;
    				break;

    			case 1:
    				key = 87;
    				break;

    			case 2:
    				key = 92;
    				break;

    			case 3:
    				key = 30;
    				break;

    			default:
    				key = 90;
    				break;
    		}
    		chars[i] = (char)(chars[i] ^ (char)key);
    	}

    	return new String(chars).intern();
    }
}
