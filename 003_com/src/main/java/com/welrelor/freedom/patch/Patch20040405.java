/*
 * Logs one message, then runs two statements from the strings table through PatchDbUtil.execute in
 * order; index 2 is the log text, and indexes 0 and 1 are the statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040405 implements DbSchemaPatch
{
	private static String strings[] = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
	    serverContext.getErrorLogger().logMessageAt(1, strings[2]);
	    // apply catches nothing, so the second statement runs only if the first returns without
	    // throwing.
	    PatchDbUtil.execute(strings[0]);
	    PatchDbUtil.execute(strings[1]);
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input is XORed here with the value decode uses at position 4, and
            // decode then XORs it with its position-0 key.
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        // Position 4 uses 0x43 and position 5 starts the cycle again with 0x22.
        for (int i=0; i<length; i++) {
            switch (i % 5) {
            case 0: chars[i] ^= 0x22; break;
            case 1: chars[i] ^= 0x4; break;
            case 2: chars[i] ^= 0x32; break;
            case 3: chars[i] ^= 0x13; break;
            case 4: chars[i] ^= 0x43; break;
            }
        }
        return (new String(chars)).intern();
    }
}
