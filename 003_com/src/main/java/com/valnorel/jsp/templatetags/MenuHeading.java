/*
 * A MenuSub whose heading form sets isTop before the inherited initialization, so MenuSub adds its
 * boolean parameter as true. It also supplies its own start and end template ids.
 */
package com.valnorel.jsp.templatetags;

public class MenuHeading extends MenuSub {

	private static String[] strings;

	protected void initDefaultParameters() throws Exception {
		// Must come before super.initDefaultParameters(), which reads isTop when it adds its
		// parameter.
		isTop = true;
		super.initDefaultParameters();
	}

	protected String getStartTemplateId() {
		return strings[1];
	}

	protected String getEndTemplateId() {
		return strings[0];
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
			ac[0] ^= '!';
		}
		return ac;
	}

	/**
	 * Same scheme as the other tags: XOR with a five-char key repeating by i mod 5, then intern.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= ":\023r@!".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
