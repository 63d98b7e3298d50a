/*
 * apply writes one level-1 log line naming this class between stringTable[1] and stringTable[0],
 * and changes no data or configuration.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051205 implements ContextPatch
{

	public void apply(ServerContext context)
		throws Exception
	{
		// The indexes are used in the order 1 then 0, not in array order.
		context.getRegistry().log(1, (new StringBuffer()).append(stringTable[1]).append(super.getClass().getName()).append(stringTable[0]).toString());
	}

	/**
	 * Only one-character input is changed; its char is XORed with the same constant as
	 * decryptString's position-4 key.
	 */
	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x4b);
		return chars;
	}

	/**
	 * Changes the array in place and interns the resulting String.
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
				key = 76;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 116;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 75;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
