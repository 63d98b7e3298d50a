/*
 * IOException whose instances all share one fixed message. The message is built by decodeString
 * once, when the class loads, and passed to the superclass constructor.
 */
package com.welrelor.mail.delivery.io;

import java.io.IOException;

public class TransferException extends IOException {

	private static String message = decodeString(decodeChars(""));

	public TransferException() {
		super(message);
	}

	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)'K');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		// Each character is XORed with one of five keys picked by its index modulo 5, so a string
		// longer than five characters reuses the keys in order.
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 75;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}

}
