/*
 * IOException thrown when a limited stream reads past its byte cap. Every instance carries the
 * same message, which is built once when the class loads.
 */
package com.welrelor.mail.delivery.io;

import java.io.IOException;

public class LimitExceededException extends IOException {

	private static String message = decodeString(decodeChars(""));

	public LimitExceededException() {
		super(message);
	}

	/**
	 * A single-character input is XORed with a fixed character before the positional pass.
	 */
	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)'!');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		// Keys repeat every five positions; position 7, for example, uses the key for 7 % 5 = 2.
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 125;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 33;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}

}
