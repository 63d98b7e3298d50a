/*
 * Declares six nested scripting variables for a JSP tag. Package-visible constants give their
 * names and a private strings array gives their classes, with every value built at class load by a
 * per-character XOR routine.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LicenseTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = xorDecode(xorChars("")); //$NON-NLS-1$

	static final String LINK_UPLOAD = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINK_DO_UPLOAD = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINK_UPLOADSYNCML = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINK_DO_UPLOADSYNCML = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINK_GENERATEASPREPORT = xorDecode(xorChars("")); //$NON-NLS-1$
	static final String LINK_UPLOADASPKEY = xorDecode(xorChars("")); //$NON-NLS-1$

	private static String[] strings = { 
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")) //$NON-NLS-1$
	};

	/**
	 * Static fields initialise in textual order, so this array must follow the constants and
	 * strings. Constants are paired with string indexes 0, 2, 1, 3, 4, 5, not in declaration
	 * order, so reordering the strings changes which class each variable gets.
	 */
	private static VariableInfo[] vinfo = {
			new VariableInfo(LINK_UPLOAD, strings[0], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_DO_UPLOAD, strings[2], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_GENERATEASPREPORT, strings[1], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_UPLOADASPKEY, strings[3], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_UPLOADSYNCML, strings[4], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_DO_UPLOADSYNCML, strings[5], true,
					VariableInfo.NESTED)};

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	
	
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 103;
		return chars;
	}
	private static String xorDecode(char[] chars) {
		// For each index the constant is chosen by i % 5. For example, index 9 gives 9 % 5 == 4,
		// so it uses the last value.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 95 : i % 5 == 1 ? 114 : i % 5 == 2 ? 53
					: i % 5 == 3 ? 90 : 103;
		}
		return new String(chars).intern();
	}
}
