/*
 * Declares two new scripting variables, named by CODE and NAME, that the JSP container makes
 * visible only inside the tag's body (NESTED scope). The variable names and their class names are
 * built once by decode when the class loads.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NListTei extends TagExtraInfo {
	static final String CODE = decode(toChars(""));
	static final String NAME = decode(toChars(""));

	private static final String nameBase = decode(toChars(""));

	private static VariableInfo[] vinfo = {
			new VariableInfo(CODE,
					decode(toChars("")), true,
					VariableInfo.NESTED),
			new VariableInfo(NAME,
					decode(toChars("")), true,
					VariableInfo.NESTED) };

	/**
	 * Returns the same shared static array for every use of the tag; data is not read.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= '*';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			// Each char is XORed with one of five values chosen by its index modulo 5, so the
			// pattern repeats every five characters; the result is interned.
			value[i] ^= switch (i % 5) {
			case 0 -> 61;
			case 1 -> 27;
			case 2 -> 114;
			case 3 -> 13;
			default -> 42;
			};
		}

		return new String(value).intern();
	}
}
