/*
 * Logs one message and then, only when DatabaseType reports dialect code 4, has PatchDbUtil drop
 * foreign keys referencing a table, using three names from the strings table. Every other dialect
 * gets only the log line.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;

public class Patch20040522 implements DbSchemaPatch
{
	/**
	 * Index 3 is the log text, and indexes 0 to 2 are the three arguments to
	 * dropForeignKeysReferencing.
	 */
	private static String strings[] = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

    public void apply(ServerContext serverContext) throws Exception
	{
	    serverContext.getErrorLogger().logMessageAt(1, strings[3]);
	    if (DatabaseType.getDialectCode() == 4) {
	        // The arguments go in as indexes 2, 1 and 0, the reverse of their order in the table.
	        PatchDbUtil.dropForeignKeysReferencing(strings[2], strings[1], strings[0]);
	    }
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        // A one-character input is XORed here with the value decode uses at position 4, and decode
        // then XORs it with its position-0 key.
        if (chars.length < 2) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // For example, position 6 uses 0x2 and position 7 uses 0x25.
            switch (i % 5) {
            case 0: chars[i] ^= 0x5e; break;
            case 1: chars[i] ^= 0x2; break;
            case 2: chars[i] ^= 0x25; break;
            case 3: chars[i] ^= 0x1b; break;
            case 4: chars[i] ^= 0x44; break;
            }
        }
        return (new String(chars)).intern();
    }
}
