/*
 * Extends FileTei, adding two nested variables, CONTENT and LINK_SAVECONTENT, to the parent's
 * list. getVariableInfo builds a fresh array with the parent's vinfo first and these two after it.
 * For example, a parent array of 3 entries gives 5, with CONTENT at 3 and LINK_SAVECONTENT at 4.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class HtmlFileTei extends FileTei implements TeiClasses {

	private static final String nameBase = decodeString(toXorChars(""));
	public static final String CONTENT = decodeString(toXorChars(""));
	public static final String LINK_SAVECONTENT = decodeString(toXorChars(""));

	/**
	 * Static holder for the last merged array; each getVariableInfo call replaces it.
	 */
	private static VariableInfo[] mergedInfo;

	private static VariableInfo[] myInfo = new VariableInfo[] {
			new VariableInfo(CONTENT,
					decodeString(toXorChars("")), true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_SAVECONTENT,
					decodeString(toXorChars("")), true,
					VariableInfo.NESTED) };

	/**
	 * The order matters: parent entries are copied first and this class's entries after them, at
	 * offset vinfo.length.
	 */
	public VariableInfo[] getVariableInfo(TagData d) {

		// fetch the parent vinfo
		mergedInfo = new VariableInfo[vinfo.length
				+ myInfo.length];

		System.arraycopy(vinfo, 0, mergedInfo, 0, vinfo.length);
		System.arraycopy(myInfo, 0, mergedInfo, vinfo.length,
				myInfo.length);

		return mergedInfo;
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 42 before decoding.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 42;
		return c;
	}

	/**
	 * XORs each char in place with a key chosen by index modulo 5, cycling 110, 79, 97, 43 and 42;
	 * for example, index 1 takes 79. The result is interned.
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
				dd = (char) 110;
				break;

			case 1:
				dd = (char) 79;
				break;

			case 2:
				dd = (char) 97;
				break;

			case 3:
				dd = (char) 43;
				break;

			default:
				dd = (char) 42;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

}
