/*
 * Declares three NESTED scripting variables for the tag's body, with names taken from package
 * constants, and returns the same static array on every call regardless of the TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for tag 'CalendarDestinationTag'.
 */
public class CalendarDestinationTei extends TagExtraInfo implements TeiClasses
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

	private static final String namebase = decodeString(decodeChars(""));
	/**
	 * Set in textual order before the static block, which reads them.
	 */
	static final String ID = decodeString(decodeChars(""));
	static final String INDEX = decodeString(decodeChars(""));
	static final String NAME = decodeString(decodeChars(""));

	static
	{
		vinfo = new VariableInfo[] { new VariableInfo(ID, decodeString(decodeChars("")),
				true, VariableInfo.NESTED),
				new VariableInfo(INDEX, decodeString(decodeChars("")), true, VariableInfo.NESTED),
				new VariableInfo(NAME, decodeString(decodeChars("")), true, VariableInfo.NESTED) };
	}

	/**
	 * Has no initializer, so the value set in the static block above stays.
	 */
	private static VariableInfo[] vinfo;

	/**
	 * Only arrays shorter than two chars get their first char XORed with 95.
	 */
	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 95;
		return a;
	}

	/**
	 * XORs each char with a key picked by position modulo 5 (113, 84, 19, 15, 95); for example,
	 * position 3 uses 15. Interns the result.
	 */
	private static String decodeString(char[] a)
	{
		for (int max = a.length, x = 0; max > x; x++)
		{
			char ch = a[x];
			int i;
			switch (x % 5)
			{
				case 0:
					i = 113;
					break;
				case 1:
					i = 84;
					break;
				case 2:
					i = 19;
					break;
				case 3:
					i = 15;
					break;
				default:
					i = 95;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
}
