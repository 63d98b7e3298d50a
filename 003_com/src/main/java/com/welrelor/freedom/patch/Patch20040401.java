/*
 * For three pairs of tables, first copies over any missing records and then adds a foreign key,
 * after logging one message. Each addForeignKey call takes exactly the same four arguments as the
 * copyMissingRecords call just before it. All names come from the strings table, which is filled
 * at class load through prepareChars and decode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040401 implements DbSchemaPatch
{
	/**
	 * Index 2 is the log text; 0 is the column name passed in second and fourth place for the
	 * first two pairs, and 7 is the third argument for the last two pairs.
	 */
	private static String strings[] = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
	    serverContext.getErrorLogger().logMessageAt(1, strings[2]);
	    PatchDbUtil.copyMissingRecords(strings[4], strings[0], strings[3], strings[0]);
	    PatchDbUtil.addForeignKey(strings[4], strings[0], strings[3], strings[0]);
	    PatchDbUtil.copyMissingRecords(strings[1], strings[0], strings[7], strings[0]);
	    PatchDbUtil.addForeignKey(strings[1], strings[0], strings[7], strings[0]);
	    // The last pair differs from the second by starting from strings[6] and strings[5]; it
	    // still ends on strings[7] and strings[0].
	    PatchDbUtil.copyMissingRecords(strings[6], strings[5], strings[7], strings[0]);
	    PatchDbUtil.addForeignKey(strings[6], strings[5], strings[7], strings[0]);
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input gets this extra XOR with the position-4 key value before
            // decode applies its position-0 key.
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // For example, position 3 uses 0x31 and position 8 uses 0x31 again, because the key
            // repeats every five characters.
            switch (i % 5) {
            case 0: chars[i] ^= 0x2e; break;
            case 1: chars[i] ^= 0x1c; break;
            case 2: chars[i] ^= 0x2c; break;
            case 3: chars[i] ^= 0x31; break;
            case 4: chars[i] ^= 0x3f; break;
            }
        }
        return (new String(chars)).intern();
    }
}
