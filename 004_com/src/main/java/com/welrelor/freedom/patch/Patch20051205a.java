/*
 * Adds two columns to the table named by stringTable[1], a varchar of length 50 and a date column.
 * Then it drops a constraint on that table, passing the same string that names the new varchar
 * column. Every name comes from stringTable, and both steps go through PatchDbUtil in the order
 * written.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051205a implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		context.getRegistry().log(1, (new StringBuffer()).append(stringTable[0]).append(super.getClass().getName()).append(stringTable[2]).toString());
		// Both columns are passed in one addColumns call, in array order: the varchar first, then
		// the date.
		PatchDbUtil.addColumns(stringTable[1], new TableColumnDefinition[] {
			new TableColumnDefinition(stringTable[3], TableColumnDefinition.typeVarchar, 50), new TableColumnDefinition(stringTable[4], TableColumnDefinition.typeDate)
		});
		// Runs after addColumns and takes stringTable[3], the name given to the varchar column
		// just added, as its second argument.
		PatchDbUtil.dropConstraint(stringTable[1], stringTable[3]);
	}

	/**
	 * Only one-character strings are altered; longer input is returned as its plain char array.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x35);
		return chars;
	}

	/**
	 * Each char is XORed with a key picked by its position modulo 5, and the interned result is
	 * returned.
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
				key = 1;
				break;
			case 1:
				key = 16;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 32;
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
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
