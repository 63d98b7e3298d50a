/*
 * Logs the patch class name at level 1 through the context's registry, then drops the single table
 * named by stringTable[0] through PatchDbUtil. Any exception from dropTable leaves apply, which
 * catches nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051202 implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		// The log line comes first, so the patch is recorded even when the drop then throws.
		context.getRegistry().log(1, (new StringBuffer()).append(stringTable[2]).append(super.getClass().getName()).append(stringTable[1]).toString());
		PatchDbUtil.dropTable(stringTable[0]);
	}

	/**
	 * The XOR constant here equals the key decryptString uses at positions 4, 9, 14 and so on.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x3a);
		return chars;
	}

	/**
	 * Decodes in place, then returns an interned String built from the array.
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
				key = 83;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 58;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
