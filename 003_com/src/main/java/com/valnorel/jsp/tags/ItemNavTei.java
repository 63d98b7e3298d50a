/*
 * Declares six nested scripting variables for a JSP tag. Their names come from package-visible
 * constants that other classes in the package can share, and their classes come from a private
 * strings array. Every value is built once at class load by a per-character XOR routine.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemNavTei extends TagExtraInfo implements TeiClasses {

	static final String TOTAL = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String CURRENTINDEX = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINKNEXTMSG = xorDecode(xorChars("")); //$NON-NLS-1$
	private static final String nameBase = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINKPREVMSG = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String HASPREVMSG = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String HASNEXTMSG = xorDecode(xorChars("")); //$NON-NLS-1$

	private static String[] strings = { xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")) };//$NON-NLS-1$

	/**
	 * Static initialisers run in textual order, so this array must stay below the constants and
	 * strings it reads, or it would see nulls. The same array is returned to every caller. Its
	 * entries pair each constant with its own string index, not with the string in the same
	 * position.
	 */
	private static VariableInfo[] vinfo = {
			new VariableInfo(LINKPREVMSG, strings[2], true, VariableInfo.NESTED),
			new VariableInfo(LINKNEXTMSG, strings[0], true, VariableInfo.NESTED),
			new VariableInfo(HASNEXTMSG, strings[4], true, VariableInfo.NESTED),
			new VariableInfo(HASPREVMSG, strings[5], true, VariableInfo.NESTED),
			new VariableInfo(TOTAL, strings[1], true, VariableInfo.NESTED),
			new VariableInfo(CURRENTINDEX, strings[3], true, VariableInfo.NESTED) };

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 64;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		for (int mask = chars.length, i = 0; mask > i; i++) {
			// The constant is chosen by i % 5. Positions 0, 2 and 3 share one value.
			chars[i] ^= i % 5 == 0 ? 31 : i % 5 == 1 ? 110 : i % 5 == 2 ? 31
					: i % 5 == 3 ? 31 : 64;
		}
		return new String(chars).intern();
	}

}
