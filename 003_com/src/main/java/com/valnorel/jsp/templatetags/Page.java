/*
 * Passes its page id as a template parameter and uses the same id to build the end template id, by
 * appending it to a constant prefix.
 */
package com.valnorel.jsp.templatetags;

public class Page extends DNTemplateTag {

	String pageId;
	private static String[] strings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};

	public void setPageid(String pageid) {
		pageId = pageid;
		addParameter(strings[1], pageid);
	}

	protected String getEndTemplateId() {
		// For example, with pageid "main" the id is strings[0] followed by "main"; if setPageid
		// was never called, the text "null" is appended.
		return (new StringBuilder(String.valueOf(strings[0]))).append(pageId).toString();
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= '_';
		}
		return ac;
	}

	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "t cG_".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
