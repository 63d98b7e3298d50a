package com.welrelor.mail.imap;

public class Assertions {

	public static final boolean ASSERTIONS_ENABLED = true;

	private static String[] messages = {
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars(""))
	};

	public static void check(final boolean b) {
		if (Assertions.ASSERTIONS_ENABLED && !b) {
			throw new RuntimeException(Assertions.messages[2]);
		}
	}

	public static void fail() {
		throw new RuntimeException(Assertions.messages[1]);
	}

	public static void abort() {
		throw new RuntimeException(Assertions.messages[0]);
	}

	// First step of decoding an obfuscated string literal.
	private static char[] xorChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length < 2) {
			final char[] array = charArray;
			final int n = 0;
			array[n] ^= '1';
		}
		return charArray;
	}

	// Second step: XORs each character with a key that cycles over five values.
	private static String decodeString(final char[] array) {
		final int length = array.length;
		for (int index = 0; length > index; index++) {
			switch (index % 5) {
				case 0:
					array[index] ^= '\u000b';
					break;
				case 1:
					array[index] ^= 'k';
					break;
				case 2:
					array[index] ^= '%';
					break;
				case 3:
					array[index] ^= 'W';
					break;
				default:
					array[index] ^= '1';
					break;
			}
		}
		return new String(array).intern();
	}
}
