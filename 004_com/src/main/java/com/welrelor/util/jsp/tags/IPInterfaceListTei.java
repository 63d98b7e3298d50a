/*
 * Declares one new scripting variable, named by ADDRESS, that exists only inside the tag body
 * (NESTED scope). The name and its class name are built by decode when the class loads.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class IPInterfaceListTei extends TagExtraInfo {
	static final String ADDRESS = decode(toChars(""));

	private static final String nameBase = decode(toChars(""));

	private static VariableInfo[] vinfo = { new VariableInfo(ADDRESS,
			decode(toChars("")), true,
			VariableInfo.NESTED) };

	/**
	 * Returns the same static array for every use of the tag; data is not read.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {

		return vinfo;
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= '\'';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			// XORs each char with a value picked by its index modulo 5, then interns the string.
			value[i] ^= switch (i % 5) {
			case 0 -> 61;
			case 1 -> 7;
			case 2 -> 109;
			case 3 -> 6;
			default -> 39;
			};
		}

		return new String(value).intern();
	}
}
