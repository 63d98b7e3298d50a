/*
 * Renders bytes as uppercase two-digit hexadecimal text. The single-byte form returns just the
 * pair, while the range form joins pairs with spaces and starts a new line after every 21 bytes,
 * using the separator read from a system property when the class loads.
 */
package com.welrelor.util;

public class HexUtil {
	private static String lineSeparator;
	public static String toHex(byte b) {
		StringBuffer sb = new StringBuffer();
		// The unsigned shift works on the sign-extended int and the mask keeps only the low four
		// bits, so -1 still yields "FF", and 0xAF yields 'A' then 'F'.
		byte nibble1 = (byte) ((b >>> 4) & 0xf);
		byte nibble2 = (byte) (b & 0xf);
		char c1 = (char) (nibble1 >= 0xa ? 'A' + nibble1 - 0xa : '0' + nibble1);
		char c2 = (char) (nibble2 >= 0xa ? 'A' + nibble2 - 0xa : '0' + nibble2);
		sb.append(c1);
		sb.append(c2);
		return sb.toString();
	}
	public static String toHex(byte[] b) {
		return toHex(b, 0, b.length);
	}
	/**
	 * end is exclusive, so toHex(b) passes b.length to cover the whole array.
	 */
	public static String toHex(byte[] b, int start, int end) {
		StringBuffer sb = new StringBuffer();
		int lineLength = 21;
		int thisLineLength = 0;
		for (int i = start; i < end; ++i) {

			// No space is written after a line break because thisLineLength was reset to 0, so the
			// 22nd byte starts its line bare.
			if (i > start && thisLineLength > 0) {
				sb.append(' ');
			}
			byte nibble1 = (byte) ((b[i] >>> 4) & 0xf);
			byte nibble2 = (byte) (b[i] & 0xf);
			char c1 = (char) (nibble1 >= 0xa ? 'A' + nibble1 - 0xa : '0' + nibble1);
			char c2 = (char) (nibble2 >= 0xa ? 'A' + nibble2 - 0xa : '0' + nibble2);
			sb.append(c1);
			sb.append(c2);
			++thisLineLength;
			if (thisLineLength == lineLength) {
				thisLineLength = 0;
				sb.append(lineSeparator);
			}
			if (AbstractLogger.quiet) {
				break;
			}
		}
		return sb.toString();
	}
	private static String xorDecode(char[] encoded) {
		int length = encoded.length;
		for (int i = 0; i < length; i++) {
			encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
		}
		return new String(encoded).intern();
	}

	private static char[] toXorChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x4d);
		}
		return chars;
	}
	private static final int XORKEYS = 5;
	private static final int[] xorkeys = { 0x3c, 0x40, 0x4a, 0x3e, 0x4d };
	static {
		lineSeparator = System.getProperty(xorDecode(toXorChars("")));
	}
}
