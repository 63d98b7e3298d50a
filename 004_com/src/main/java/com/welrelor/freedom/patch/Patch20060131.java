/*
 * Logs through LogFacade, then drops the table named by stringTable[0]. It then calls addColumns
 * with that same table name and three boolean columns. Finally it drops a constraint on that
 * table, passing the string that names the first new column. All three steps run through
 * PatchDbUtil in this order, and an exception ends apply before the later ones.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.LogFacade;

public class Patch20060131 implements DbSchemaPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		LogFacade.log(1, (new StringBuffer()).append(stringTable[4]).append(super.getClass().getName()).append(stringTable[1]).toString());
		// The addColumns and dropConstraint calls below use this same stringTable[0] name.
		PatchDbUtil.dropTable(stringTable[0]);
		// Array order sets the column order: stringTable[3], then stringTable[5], then
		// stringTable[2]. The middle column is built with one more boolean argument than the other
		// two.
		PatchDbUtil.addColumns(stringTable[0], new TableColumnDefinition[] {
			new TableColumnDefinition(stringTable[3], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(stringTable[5], TableColumnDefinition.typeBoolean, true, true), new TableColumnDefinition(stringTable[2], TableColumnDefinition.typeBoolean, true)
		});
		// The second argument is stringTable[3], the name of the first column added above.
		PatchDbUtil.dropConstraint(stringTable[0], stringTable[3]);
	}

	/**
	 * Only one-character input is altered.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x72);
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
				key = 99;
				break;
			case 1:
				key = 123;
				break;
			case 2:
				key = 22;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 114;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
