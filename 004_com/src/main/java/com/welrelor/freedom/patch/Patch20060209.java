/*
 * Logs through LogFacade, then, only when DatabaseDialect reports code 4, runs stringTable[0] and
 * then stringTable[1] as statements through PatchDbUtil.execute. Other dialect codes get only the
 * log line. An exception from the first statement keeps the second from running.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.util.LogFacade;

public class Patch20060209 implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		// stringTable[3] comes before the class name and stringTable[2] after it.
		LogFacade.log(1, (new StringBuffer()).append(stringTable[3]).append(super.getClass().getName()).append(stringTable[2]).toString());
		// Only code 4 runs the statements; every other value skips them.
		if(DatabaseDialect.getDialectCode() == 4)
		{
			PatchDbUtil.execute(stringTable[0]);
			PatchDbUtil.execute(stringTable[1]);
		}
	}

	/**
	 * A one-character string is XORed with the constant that decryptString uses as its position-4
	 * key.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x50);
		return chars;
	}

	/**
	 * Modifies the given array in place and returns an interned String, so equal entries share one
	 * instance.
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
				key = 23;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 80;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
