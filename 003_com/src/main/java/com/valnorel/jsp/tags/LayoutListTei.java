/*
 * Declares two nested scripting variables for a JSP tag. ID and NAME give their names and a
 * private strings array gives their classes, all built at class load by a per-character XOR
 * routine.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LayoutListTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String ID = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String NAME = xorDecode(xorChars("")); //$NON-NLS-1$

	private static String[] strings = {
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
	};

	/**
	 * Must stay below ID, NAME and strings, since static fields initialise in textual order. The
	 * same array is returned to every caller.
	 */
	private static VariableInfo[] vinfo = {
			new VariableInfo(ID, strings[0], true, VariableInfo.NESTED),
			new VariableInfo(NAME, strings[1], true, VariableInfo.NESTED) };

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 102;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		// The constant is chosen by i % 5, and the chars of the array are changed in place.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 17 : i % 5 == 1 ? 31 : i % 5 == 2 ? 15
					: i % 5 == 3 ? 7 : 102;
		}
		return new String(chars).intern();
	}
}
