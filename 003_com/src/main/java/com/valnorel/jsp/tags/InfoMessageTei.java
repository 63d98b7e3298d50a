/*
 * Declares two nested scripting variables for a JSP tag. Each variable's name and class come from
 * strings that a per-character XOR routine builds once when the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class InfoMessageTei extends TagExtraInfo implements TeiClasses {

	static final String VI_TEXT = xorDecode(xorChars("")); //$NON-NLS-1$
	private static final String nameBase = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String VI_ISPRESENT = xorDecode(xorChars("")); //$NON-NLS-1$

	/**
	 * This is an instance field, but it reads the static strings declared further down. Static
	 * initialisation finishes before any instance exists, so strings[0] and strings[1] are already
	 * set here.
	 */
	private VariableInfo[] vinfo = {
			new VariableInfo(VI_TEXT, strings[1], true, VariableInfo.NESTED),
			new VariableInfo(VI_ISPRESENT, strings[0],true, VariableInfo.NESTED)};

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	// strings
	private static String[] strings = { xorDecode(xorChars("")), xorDecode(xorChars("")) };//$NON-NLS-1$ //$NON-NLS-2$

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 6;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		// Each char at index i is XORed with one of five constants picked by i % 5. For example,
		// index 7 uses the third constant because 7 % 5 == 2. Interning makes equal results share
		// one instance.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 56 : i % 5 == 1 ? 13 : i % 5 == 2 ? 91
					: i % 5 == 3 ? 120 : 6;
		}
		return new String(chars).intern();
	}

}
