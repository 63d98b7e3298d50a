/*
 * Declares to the JSP container the two scripting variables the search tag's body can read, both
 * newly declared and NESTED, so they exist only inside the tag. The name constants sit above
 * vinfo, so static initialisation sets them first.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactSearchTei extends TagExtraInfo implements TeiClasses
{
	private final static String nameBase = decodeString(toXorChars(""));

	/**
	 * The name of the URL variable.
	 */
	final static String LINK_NEW_SEARCH = decodeString(toXorChars(""));

	/**
	 * The name of the URL variable.
	 */
	final static String LINK_EXECUTE_SEARCH = decodeString(toXorChars(""));

	static VariableInfo[] vinfo = new VariableInfo []
	{
		new VariableInfo(LINK_NEW_SEARCH, decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_EXECUTE_SEARCH, decodeString(toXorChars("")), true, VariableInfo.NESTED)
	};

	/**
	 * Returns the same static array whatever tag attributes are passed.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
	/**
	 * Returns the characters of s; when there are fewer than two, the first is XORed with 93.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		if(c.length < 2) c[0] ^= 93;
		return c;
	}
	/**
	 * XORs each character with a key by position modulo 5: 16, 42, 42, 92, or 93; result is
	 * interned.
	 */
	private static String decodeString(char[] s)
	{
		for(int i = 0, n = s.length; i < n; i++)
		{
			char d = 93;
			switch(i % 5)
			{
				case 0 : d = 16; break;
				case 1 : d = 42; break;
				case 2 : d = 42; break;
				case 3 : d = 92; break;
			}
			s[i] ^= d;
		}
		return new String(s).intern();
	}
}
