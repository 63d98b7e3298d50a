/*
 * Logs one message and then, only when DatabaseType reports dialect code 0, runs two statements
 * from the strings table in order. For any other dialect, apply does nothing after the log line.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;

public class Patch20040408 implements DbSchemaPatch
{
	private static String[] strings = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
	    // The log line is written for every dialect, because it comes before the dialect check.
	    serverContext.getErrorLogger().logMessageAt(1, strings[1]);
	    if (DatabaseType.getDialectCode() == 0) {
		    // Index 0 runs before index 2; index 1 is the log text.
		    PatchDbUtil.execute(strings[0]);
			PatchDbUtil.execute(strings[2]);
	    }
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input gets this extra XOR with the position-4 key value before
            // decode applies its position-0 key.
            chars[0] ^= 0x45;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // Position 2 uses 0x10 and position 7 uses it again, five characters later.
            switch (i % 5) {
            case 0: chars[i] ^= 0x34; break;
            case 1: chars[i] ^= 0x1; break;
            case 2: chars[i] ^= 0x10; break;
            case 3: chars[i] ^= 0x15; break;
            case 4: chars[i] ^= 0x45; break;
            }
        }
        return (new String(chars)).intern();
    }
}
