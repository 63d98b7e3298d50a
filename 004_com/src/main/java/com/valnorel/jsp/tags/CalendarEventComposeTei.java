/*
 * Declares one NESTED scripting variable for the tag's body and returns the same static array for
 * every TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for tag 'CalendarEventComposeTag'.
 */
public class CalendarEventComposeTei extends TagExtraInfo implements TeiClasses
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

	/**
	 * Must stay above vinfo: static fields initialize in textual order, and vinfo reads this name.
	 */
	static final String VI_LINK_UPDATE = decodeString(decodeChars(""));

	private static final VariableInfo[] vinfo = { new VariableInfo(VI_LINK_UPDATE,
			decodeString(decodeChars("")), true, VariableInfo.NESTED) };

	/**
	 * XORs the first char with 33 only when the array is shorter than two chars.
	 */
	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 33;
		return a;
	}

	/**
	 * Keys 74, 107, 81, 106 and 33 are chosen by position modulo 5; for example, position 4 uses
	 * 33. The result is interned.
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
					i = 74;
					break;
				case 1:
					i = 107;
					break;
				case 2:
					i = 81;
					break;
				case 3:
					i = 106;
					break;
				default:
					i = 33;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
}
