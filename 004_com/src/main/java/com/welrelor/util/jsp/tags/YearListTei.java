/*
 * Tells the JSP container about one scripting variable named VALUE. Its class name is built in the
 * initializer, and it is declared new with NESTED scope, so it is visible only inside the tag
 * body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class YearListTei extends TagExtraInfo {
	static final String VALUE  = decode(toChars(""));
	private static final String nameBase = decode(toChars(""));
	private static VariableInfo vinfo[] = {

new VariableInfo(VALUE, decode(toChars("")), true, VariableInfo.NESTED)

	};
	public VariableInfo[] getVariableInfo(TagData td) {
		// The same shared array is returned for every TagData, whatever attributes the tag uses.
		return vinfo;
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x34;
		return chars;
	}

	// Decodes an encoded string literal
	private static String decode(char[] chars) {
		// Each char is XORed in place with one of five keys, chosen by its index mod 5.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 52;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
