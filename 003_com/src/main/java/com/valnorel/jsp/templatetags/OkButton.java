/*
 * A DialogButton whose initDefaultParameters sets its text and image from two constants, using the
 * inherited setText and setImage.
 */
package com.valnorel.jsp.templatetags;

public class OkButton extends DialogButton {

	private static String[] strings;

	/**
	 * Overrides the inherited method without calling super.
	 */
	protected void initDefaultParameters() {
		setText(strings[0]);
		setImage(strings[1]);
	}

	static {
		strings = new String[2];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= '\'';
		}
		return ac;
	}

	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "U\016Cj'".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
