/*
 * Supplies a fixed start template id to DNTemplateTag, computed once in the static initializer by
 * passing a constant through decodeChars and then decodeString.
 */
package com.valnorel.jsp.templatetags;

public class MenuSeparator extends DNTemplateTag {

	protected String getStartTemplateId() {
		return startTemplateId;
	}

	private static String startTemplateId;

	static {
		startTemplateId = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= 0x1a;
		}
		return ac;
	}

	/**
	 * XORs each char with the five-char key, cycling by i mod 5, then interns the result.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "hH\020\031\032".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
