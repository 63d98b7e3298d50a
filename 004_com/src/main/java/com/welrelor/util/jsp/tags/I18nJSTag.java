package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtils;

/**
 * <p>
 * Same as I18nTag, but replaces double and single quotes in the translated
 * text
 * </p>
 * It's intended to be used for JS strings
 * 
 * @see I18nTag
 */
public class I18nJSTag extends I18nTag {
	private static String[] replacements = { decode(toChars("")),
			decode(toChars("")) };

	/**
	 * Replace double and single quotes in the translated message
	 */
	protected String changeText(String string) {
		string = TextUtils.replace(string, "\"", replacements[1]);
		return TextUtils.replace(string, "'", replacements[0]);
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= 'G';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 117;
			case 1 -> 2;
			case 2 -> 63;
			case 3 -> 81;
			default -> 71;
			};
		}

		return new String(value).intern();
	}

}
