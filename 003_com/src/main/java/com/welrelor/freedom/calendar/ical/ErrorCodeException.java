/*
 * An unchecked exception whose message is either the caller's string or the result of messageFor.
 * messageFor joins a fixed lead-in text with one or two entries from the codes table, each turned
 * into text by LongText.
 */
package com.welrelor.freedom.calendar.ical;

public class ErrorCodeException extends RuntimeException implements Flags2 {
	public static String message;
	private static final long[][] codes = {};

	public static final int VERSION = 2;

	final public static String PREFIX = decodeString(decodeChars(""));

	public ErrorCodeException(String msg) {
		super(msg);
	}

	final public static String messageFor(int code) {
		// The first entry is always appended, and the second only when it is non-zero, so a
		// single-part code produces no trailing text.
		return LongText.fromLongB(-9204909454536411956L) + LongText.fromLongA(codeAt(code, 0)) + (codeAt(code, 1) == 0 ? "" : LongText.fromLongA(codeAt(code,1)));
	}

	public ErrorCodeException(int code) {
		super(messageFor(code));
	}

	/**
	 * Codes are one-based, so code 1 reads codes[0][pos]. Code 0, a negative code or any code
	 * beyond the table's rows throws ArrayIndexOutOfBoundsException.
	 */
	public static long codeAt(int code, int pos) {
		return codes[code - 1][pos];
	}

	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x3d;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x53 :
			((i % 5) == 1 ? 0x45 :
			((i % 5) == 2 ? 0x60 :
			((i % 5) == 3 ? 0x58 : 0x3d))));
		}
		return new java.lang.String(data).intern();
	}
}
