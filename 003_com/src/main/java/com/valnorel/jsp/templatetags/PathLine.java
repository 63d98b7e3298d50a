/*
 * Container for PathLineElement tags: each child reads index and then increments it, so only the
 * first child sees zero. doEndTag resets index so that the next use of the same handler starts
 * again at zero.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;

public class PathLine extends DNTemplateTag {

	/**
	 * Package-visible counter shared with nested PathLineElement tags, incremented once per
	 * element during its initialization.
	 */
	int index;
	private static String[] strings;

	public int doEndTag() throws JspException {
		index = 0;
		return super.doEndTag();
	}

	protected String getStartTemplateId() {
		return strings[1];
	}

	protected String getEndTemplateId() {
		return strings[0];
	}

	public void setTarget(String target) {
		addParameter(strings[2], target);
	}

	static {
		strings = new String[3];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= 'h';
		}
		return ac;
	}

	/**
	 * XORs each char with the key char at i mod 5 and interns the result.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "\npX>h".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
