/*
 * Drops the table named by stringTable[2], then drops three indexes and finally modifies one
 * column to a text type. The index drops and the column change all take stringTable[6] as their
 * table argument. Each step goes through PatchDbUtil in the order written, and apply catches
 * nothing, so an exception from one step skips every later step.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20060114 implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		context.getRegistry().log(1, (new StringBuffer()).append(stringTable[3]).append(super.getClass().getName()).append(stringTable[1]).toString());
		PatchDbUtil.dropTable(stringTable[2]);
		// All three dropIndex calls share stringTable[6] as their first argument, the same table
		// that modifyColumns alters below.
		PatchDbUtil.dropIndex(stringTable[6], stringTable[5]);
		PatchDbUtil.dropIndex(stringTable[6], stringTable[0]);
		PatchDbUtil.dropIndex(stringTable[6], stringTable[7]);
		// The column change runs last, after every index removal on the same table.
		PatchDbUtil.modifyColumns(stringTable[6], new TableColumnDefinition[] {
			new TableColumnDefinition(stringTable[4], TableColumnDefinition.typeText)
		});
	}

	/**
	 * The constant equals decryptString's key for positions 4, 9, 14 and so on.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x35);
		return chars;
	}

	/**
	 * Positions 1 and 2 use the same key value here.
	 */
	private static String decryptString(char chars[])
	{
		// XOR with a key that repeats every five characters
		int i = 0;
		for(int j = chars.length; j > i; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 108;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
