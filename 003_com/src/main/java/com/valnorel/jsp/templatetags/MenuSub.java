/*
 * Passes a boolean isTop and an optional menu id to the template, and supplies its own start and
 * end template ids. isTop is package-visible and false by default; MenuHeading sets it before
 * calling initDefaultParameters.
 */
package com.valnorel.jsp.templatetags;

public class MenuSub extends DNTemplateTag {

	private static String[] strings;
	/**
	 * Read only in initDefaultParameters; changing it after that call does not affect the
	 * parameter already added.
	 */
	boolean isTop;

	protected void initDefaultParameters() throws Exception {
		addParameter(strings[2], Boolean.valueOf(isTop));
	}

	protected String getStartTemplateId() {
		return strings[0];
	}

	protected String getEndTemplateId() {
		return strings[1];
	}

	public void setMenuid(String menuid) {
		addParameter(strings[3], menuid);
	}


	static {
		strings = new String[4];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= 'A';
		}
		return ac;
	}

	/**
	 * XOR with a key repeating every five chars (i mod 5), then intern.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "'t11A".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
