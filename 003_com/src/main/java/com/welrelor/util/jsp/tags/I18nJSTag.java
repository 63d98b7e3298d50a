/*
 * A translation tag whose translated text passes through changeText before it is printed.
 * changeText replaces double quotes with strings[0] and single quotes with strings[1].
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.StringUtils;

public class I18nJSTag extends I18nTag {
	@Override
	protected String changeText(String text) {
		// Double quotes are replaced first, so any single quote brought in by the first
		// replacement is also rewritten by the second.
		return StringUtils.replaceAll2(StringUtils.replaceAll2(text,"\"", strings[0]), "'", strings[1]);
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^=14; break;
			case 1 : c[i]^='<'; break;
			case 2 : c[i]^='z'; break;
			case 3 : c[i]^=12; break;
			default : c[i]^=':';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^=':';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf(""))

	};
}
