/*
 * Builds an ErrorCodeException whose message always ends with the fixed SUFFIX. The text before it
 * comes either from the caller's string or from a numeric code, which is read from the shared
 * codes table and turned into text by LongText.
 */
package com.welrelor.freedom.calendar.ical;

public class DetailedException extends ErrorCodeException {
	private static String SUFFIX = decodeString(decodeChars(""));

	public DetailedException(int code) {
		// Code 3 reads row 2 of the table. Column 0 is always turned into text, and column 1 is
		// added only when it is non-zero.
		super(LongText.fromLongA(codeAt(code, 0)) + (codeAt(code, 1) == 0 ? "" : LongText.fromLongA(codeAt(code, 1))) + SUFFIX);
	}

	public DetailedException(String str) {
		super(str + SUFFIX);
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x68;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x51 :
			((i % 5) == 1 ? 0x63 :
			((i % 5) == 2 ? 0x3b :
			((i % 5) == 3 ? 0x14 : 0x68))));
		}
		return new java.lang.String(data).intern();
	}
}
