/*
 * Collects the attributes of a menu item as template parameters, each setter storing its value
 * under one key from the strings table. Several setters rewrite the value first, using the current
 * pageContext: text and tip go through I18nTag.replaceI18n, image goes through
 * ThemeResTag.getThemeRes, and link and vlink go through BpathGetter.replaceBpathString. The
 * static initializer fills the table, so every key exists before any setter runs.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.util.StringUtils;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public class MenuItem extends DNTemplateTag {

	private static String[] strings;

	protected String getStartTemplateId() {
		return strings[2];
	}

	/**
	 * The template receives the replaced text, not the raw attribute.
	 */
	public void setText(String text) {
		text = I18nTag.replaceI18n(pageContext, text);
		addParameter(strings[11], text);
	}

	public void setImage(String image) {
		image = ThemeResTag.getThemeRes(pageContext, image);
		addParameter(strings[4], image);
	}

	public void setLink(String link) {
		link = BpathGetter.replaceBpathString(pageContext, link);
		addParameter(strings[6], link);
	}

	public void setVlink(String vlink) {
		addParameter(strings[5], BpathGetter.replaceBpathString(pageContext, vlink));
	}

	public void setJavascript(String javascript) {
		// The script is passed through StringUtils.replaceAll2, with strings[0] as the
		// replacement, before it is stored under strings[1].
		javascript = StringUtils.replaceAll2(javascript, "", strings[0]);
		addParameter(strings[1], javascript);
	}

	/**
	 * disabled, checked and separator accept Object, so non-string values are stored as given.
	 */
	public void setDisabled(Object disabled) {
		addParameter(strings[9], disabled);
	}

	public void setChecked(Object checked) {
		addParameter(strings[3], checked);
	}

	/**
	 * The value is stored unchanged under strings[10].
	 */
	public void setStatic(String significant) {
		addParameter(strings[10], significant);
	}

	public void setItemid(String itemid) {
		addParameter(strings[12], itemid);
	}

	public void setShowmenu(String showmenu) {
		addParameter(strings[14], showmenu);
	}

	public void setSeparator(Object separator) {
		addParameter(strings[15], separator);
	}

	public void setTip(String tip) {
		tip = I18nTag.replaceI18n(pageContext, tip);
		addParameter(strings[13], tip);
	}

	public void setTarget(String target) {
		addParameter(strings[8], target);
	}

	public void setFormsubmit(String formsubmit) {
		addParameter(strings[7], formsubmit);
	}

	static {
		// Sixteen slots, indexes 0 through 15; each one is read by exactly one getter or setter
		// above.
		strings = new String[16];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
		strings[7] = decodeString(decodeChars(""));
		strings[8] = decodeString(decodeChars(""));
		strings[9] = decodeString(decodeChars(""));
		strings[10] = decodeString(decodeChars(""));
		strings[11] = decodeString(decodeChars(""));
		strings[12] = decodeString(decodeChars(""));
		strings[13] = decodeString(decodeChars(""));
		strings[14] = decodeString(decodeChars(""));
		strings[15] = decodeString(decodeChars(""));
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= 'Q';
		}
		return ac;
	}

	/**
	 * XORs each char with the key char at i mod 5 and interns the resulting string.
	 */
	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "rK5\177Q".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
