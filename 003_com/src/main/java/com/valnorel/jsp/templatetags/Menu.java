/*
 * Decides whether this is the first menu tag on the page and passes template parameters.
 * initDefaultParameters checks a page-scope attribute, stores this tag there if the attribute is
 * unset, and adds a boolean parameter telling whether this instance counts as first. setStyle adds
 * another parameter, and the two getters supply the start and end template ids.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class Menu extends DNTemplateTag {

	private static final String ATTRIBUTE_FIRST_MENU_INPAGE = decodeString(decodeChars(""));
	private static String[] strings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
	};

	protected void initDefaultParameters() throws JspException {
		boolean isFirst = false;
		// Only the first Menu run on a page finds the attribute unset; later menus see it and keep
		// isFirst false. When DNTemplateTag.controlFlag is nonzero, the attribute is still stored
		// but isFirst is reported as false.
		if (pageContext.getAttribute(ATTRIBUTE_FIRST_MENU_INPAGE, PageContext.PAGE_SCOPE) == null) {
			pageContext.setAttribute(ATTRIBUTE_FIRST_MENU_INPAGE, this, PageContext.PAGE_SCOPE);
			isFirst = true;
			if (DNTemplateTag.controlFlag != 0) {
				isFirst = false;
			}
		}
		addParameter(strings[0], Boolean.valueOf(isFirst));
	}

	protected String getStartTemplateId() {
		return strings[3];
	}

	protected String getEndTemplateId() {
		return strings[1];
	}

	public void setStyle(String style) {
		addParameter(strings[2], style);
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
	 * Each char is XORed in place with the key char at position i mod 5, so the key repeats every
	 * five characters; the result is interned.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "K\034\036\030A".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
