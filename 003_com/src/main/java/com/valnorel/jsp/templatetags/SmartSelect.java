/*
 * Passes name, value, id and onchange to a select template that has its own start and end ids.
 * setValue resolves its argument through BpathGetter.replaceBpath and stores the resulting object,
 * not a string. If no id has been set when initDefaultParameters runs, one is generated.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.RandomUtil;
import com.welrelor.util.jsp.tags.BpathGetter;

public class SmartSelect extends DNTemplateTag {

	private static String[] strings;

	protected String getStartTemplateId() {
		return strings[0];
	}

	protected String getEndTemplateId() {
		return strings[5];
	}

	public void setName(String name) {
		addParameter(strings[4], name);
	}

	public void setValue(String value) {
		Object bpathObj = BpathGetter.replaceBpath(pageContext, value);
		addParameter(strings[1], bpathObj);
	}

	public void setId(String id) {
		addParameter(strings[2], id);
	}

	public void setOnchange(String onchange) {
		addParameter(strings[6], onchange);
	}

	protected void initDefaultParameters() throws Exception {
		if (getParameter(strings[2]) == null) {
			// The generated id is the strings[3] prefix followed by RandomUtil.randomString(8), so
			// each select gets an id even when the page omits one. An explicit setId value is
			// never overwritten.
			addParameter(strings[2], (new StringBuilder(String.valueOf(strings[3]))).append(RandomUtil.randomString(8)).toString());
		}
	}

	static {
		strings = new String[7];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= '=';
		}
		return ac;
	}

	/**
	 * XORs each char with the key char at i mod 5 and interns the resulting string.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "\023/ .=".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
