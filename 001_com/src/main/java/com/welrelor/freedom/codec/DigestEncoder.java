package com.welrelor.freedom.codec;

/**
 * Writes a digest as the text that XMPP digest authentication compares: lowercase hex digits, two
 * per byte, without separators.
 */
public class DigestEncoder {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] digest) {
		char[] text = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			text[2 * i] = DIGITS[(digest[i] >> 4) & 0x0F];
			text[2 * i + 1] = DIGITS[digest[i] & 0x0F];
		}
		return new String(text);
	}
}
