/*
 * Supplies the JSP translator with five scripting variables for a tag body. Each has a decoded
 * name and a decoded type name, is declared as newly created, and is scoped NESTED so it is
 * visible only inside the body. The names are set by a field initialiser and by the static block,
 * which then builds the shared array that getVariableInfo returns.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DirectFilesPathTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase;

	static final String
		LINK_VIEW
	  , NAME
	  , HASLINK
	  , ISLAST;
	/**
	 * Static initialisers run in textual order. ISFIRST is therefore set before the static block
	 * below reads it into vinfo.
	 */
	static final String ISFIRST = decode(toChars(""));

	/**
	 * Built once in the static block and shared by every call to getVariableInfo.
	 */
	private static VariableInfo[] vinfo;

	static {
		HASLINK = decode(toChars(""));
		LINK_VIEW = decode(toChars(""));
		nameBase = decode(toChars(""));
		NAME = decode(toChars(""));
		ISLAST = decode(toChars(""));
		vinfo = new VariableInfo[] {
			new VariableInfo(
			          LINK_VIEW
			        , decode(toChars(""))
			        , true
			        , VariableInfo.NESTED),
			new VariableInfo(
			          NAME
			        , decode(toChars(""))
			        , true
			        , VariableInfo.NESTED),
			new VariableInfo(
			          HASLINK
			        , decode(toChars(""))
			        , true
			        , VariableInfo.NESTED),
			new VariableInfo(
			          ISLAST
			        , decode(toChars(""))
			        , true
			        , VariableInfo.NESTED),
			new VariableInfo(
			          ISFIRST
			        , decode(toChars(""))
			        , true
			        , VariableInfo.NESTED),
		};
	}

	public DirectFilesPathTei() {}

	/**
	 * Ignores the tag's attributes and returns the same array instance for every use of the tag.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {return vinfo;}

	private static char[] toChars(String t)
	{
		char[] s = t.toCharArray();
		if (s.length < 2) {s[0] = (char) (s[0] ^ 0x32);}
		return s;
	}

	/**
	 * Same scheme as the other tags: in-place XOR with a cycled five-entry key, then intern.
	 */
	private static String decode(char[] chars)
	{
		char[] key = {6, 31, 125, 91, 50};
		int len = chars.length;
		for (int i = 0, keyLen = key.length; i < len; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % keyLen]);
		}
		return new String(chars).intern();
	}
}
