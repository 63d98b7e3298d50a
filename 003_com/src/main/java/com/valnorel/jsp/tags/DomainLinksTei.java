/*
 * Supplies two nested scripting variables for a tag body. Each has a decoded name and a decoded
 * type name and is declared as newly created. LINK_VIEW is set in its declaration, and the static
 * block sets the rest and builds the one array that getVariableInfo returns.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DomainLinksTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase;

	/**
	 * Set before the static block runs, because static initialisers run in textual order. The
	 * block can therefore place it in vinfo.
	 */
	static final String LINK_VIEW = decode(toChars(""));
	static final String LINK_NEW;

	private static VariableInfo[] vinfo;

	static {
		nameBase = decode(toChars(""));
		LINK_NEW = decode(toChars(""));
		vinfo = new VariableInfo[] {
			new VariableInfo(
      LINK_VIEW
    , decode(toChars(""))
    , true
    , VariableInfo.NESTED),
			new VariableInfo(
      LINK_NEW
    , decode(toChars(""))
    , true
    , VariableInfo.NESTED),
		};
	}

	public DomainLinksTei() {}

	/**
	 * The variable set does not depend on the tag's attributes, so the shared array is returned
	 * for every use.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {return vinfo;}

	private static char[] toChars(String t)
	{
		char[] s = t.toCharArray();
		if (s.length < 2) {s[0] = (char) (s[0] ^ 0x12);}
		return s;
	}

	/**
	 * In-place XOR with a cycled five-entry key, followed by interning.
	 */
	private static String decode(char[] chars)
	{
		char[] key = {0x24, 0x1c, 0x21, 0x52, 0x12};
		int len = chars.length;
		for (int i = 0, keyLen = key.length; i < len; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % keyLen]);
		}
		return new String(chars).intern();
	}
}
