/*
 * Creates a two-column table and then adds a foreign key from its first column to a column with
 * the same name, strings[6], in the table named by strings[3]. One message is logged first.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040528 implements DbSchemaPatch
{
	private static String strings[] = new String[] {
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
	    serverContext.getErrorLogger().logMessageAt(1, strings[1]);
	    // The first column uses the four-argument constructor, taking its type from strings[4] and
	    // two true flags; the second column takes its type from strings[2] and one flag.
	    PatchDbUtil.createTable(strings[0], new TableColumnDefinition[] {
	        new TableColumnDefinition(strings[6], strings[4], true, true),
	        new TableColumnDefinition(strings[5], strings[2], true),
	    });
	    // Comes after createTable, since the key is placed on a column of the table just created.
	    PatchDbUtil.addForeignKey(strings[0], strings[6], strings[3], strings[6]);
	}

	// First step of decoding an obfuscated string constant.
	private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input gets this extra XOR with the position-4 key value before
            // decode applies its position-0 key.
            chars[0] ^= 0x23;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // Position 3 uses 0xa and position 8 uses it again, five characters later.
            switch (i % 5) {
            case 0: chars[i] ^= 0x5a; break;
            case 1: chars[i] ^= 0x3f; break;
            case 2: chars[i] ^= 0x6a; break;
            case 3: chars[i] ^= 0xa; break;
            case 4: chars[i] ^= 0x23; break;
            }
        }
        return (new String(chars)).intern();
    }
}
