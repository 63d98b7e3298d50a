/*
 * Logs through LogFacade, then, only when DatabaseDialect reports code 4, calls
 * PatchDbUtil.alterColumns twice. Each call changes the column named by stringTable[1] to a
 * varchar of length 255, first in the table named by stringTable[2] and then in the one named by
 * stringTable[0]. Other dialect codes get only the log line.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.util.LogFacade;

public class Patch20060303 implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		LogFacade.log(1, (new StringBuffer()).append(stringTable[4]).append(super.getClass().getName()).append(stringTable[3]).toString());
		// Only code 4 changes anything; every other value skips both calls.
		if(DatabaseDialect.getDialectCode() == 4)
		{
			// Each call builds its own single-element array; the second call runs only if this one
			// returns without throwing.
			PatchDbUtil.alterColumns(stringTable[2], new TableColumnDefinition[] {
				new TableColumnDefinition(stringTable[1], TableColumnDefinition.typeVarchar, 255)
			});
			// The same column name and length are used here as in the first table.
			PatchDbUtil.alterColumns(stringTable[0], new TableColumnDefinition[] {
				new TableColumnDefinition(stringTable[1], TableColumnDefinition.typeVarchar, 255)
			});
		}
	}

	/**
	 * Only one-character strings change; their char is XORed with decryptString's position-4 key
	 * value.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x48);
		return chars;
	}

	/**
	 * Works in place on the array built by stringToChars and returns the interned result.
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
				key = 48;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 87;
				break;
			default:
				key = 72;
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
