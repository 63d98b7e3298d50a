/*
 * Declares two nested scripting variables, NUMBER and TIME, for the hour list tag's body; the
 * array is static and built once when the class is initialised. getVariableInfo returns that same
 * array for every tag use. Every name and class name comes from the two private string helpers.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class HourListTei extends TagExtraInfo {

	private static final String nameBase = decodeString(toXorChars(""));
	static final String NUMBER = decodeString(toXorChars(""));
	static final String TIME = decodeString(toXorChars(""));
	/**
	 * Both entries are NESTED and declared true, so each variable is new and visible only inside
	 * the tag body.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
			new VariableInfo(NUMBER,
					decodeString(toXorChars("")), true,
					VariableInfo.NESTED),
			new VariableInfo(TIME,
					decodeString(toXorChars("")), true,
					VariableInfo.NESTED) };

	public VariableInfo[] getVariableInfo(TagData d) {
		return vinfo;
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 56 before decoding.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 56;
		return c;
	}

	/**
	 * XORs each char in place with a key chosen by index modulo 5, cycling 125, 35, 61, 126 and
	 * 56; for example, index 2 takes 61. The result is interned.
	 */
	private static String decodeString(char[] c) {
		char[] d = c;
		int s = d.length;
		int i = 0;
		for (; i < s;) {
			char cc = c[i];
			char dd;
			switch (i % 5) {
			case 0:
				dd = (char) 125;
				break;

			case 1:
				dd = (char) 35;
				break;

			case 2:
				dd = (char) 61;
				break;

			case 3:
				dd = (char) 126;
				break;

			default:
				dd = (char) 56;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

}
