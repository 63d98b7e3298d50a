/*
 * One element of a PathLine: it finds the enclosing PathLine, flags whether it is the first
 * element, and passes text, link and JavaScript as template parameters. Text goes through
 * I18nTag.replaceI18n and links through BpathGetter.replaceBpathString. vlink is first turned into
 * a page link by ViewPageTag.getPageLink and then handled like a link.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public class PathLineElement extends DNTemplateTag {

	private static String[] strings;

	protected String getStartTemplateId() {
		return strings[3];
	}

	protected void initDefaultParameters() {
		// The tag must be nested inside a PathLine tag, because the counter lives on that
		// ancestor.
		PathLine pathLine = (PathLine) findAncestorWithClass(this, com.valnorel.jsp.templatetags.PathLine.class);
		int index = pathLine.index;
		// For example, the first element sees index 0 and gets TRUE, and the second sees 1 and
		// gets FALSE; incrementing after the read keeps this order.
		addParameter(strings[2], Boolean.valueOf(index == 0));
		pathLine.index++;
	}

	public void setText(String text) {
		text = I18nTag.replaceI18n(pageContext, text);
		addParameter(strings[0], text);
	}

	public void setLink(String link) {
		link = BpathGetter.replaceBpathString(pageContext, link);
		addParameter(strings[1], link);
	}

	public void setVlink(String vlink) {
		setLink(ViewPageTag.getPageLink(this, vlink, pageContext));
	}

	public void setJavascript(String javascript) {
		addParameter(strings[4], javascript);
	}

	static {
		strings = new String[5];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= 8;
		}
		return ac;
	}

	/**
	 * XOR with a five-char key repeating by i mod 5, then intern.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= " \\\007\034\b".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
