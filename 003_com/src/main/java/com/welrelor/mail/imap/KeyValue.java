/*
 * Immutable key and value pair, built either directly or by parsing text of the form key:value.
 * Parsing cuts the key at the first colon and rebuilds the value with each SEPARATOR occurrence
 * turned into a single space. The separator and mark strings are fixed when the class loads.
 */
package com.welrelor.mail.imap;

import java.io.Serializable;

public class KeyValue implements Serializable {
	public static final String SEPARATOR;
	public static final String FIRST_MARK = decodeChars(prepareChars("")); 
	public static final String SECOND_MARK = decodeChars(prepareChars("")); 
	private final String key;
	private final String value;

	static {
		SEPARATOR = decodeChars(prepareChars("")); 
	}

	public KeyValue(String keyValue) {
		// Split at the first colon
		int i = keyValue.indexOf(":");
		// Input without a colon gives index -1, and substring then throws
		// StringIndexOutOfBoundsException, so a colon is required. For example, "Subject:abc"
		// gives the key "Subject".
		key = keyValue.substring(0, i);
		StringBuffer sb = new StringBuffer(keyValue.length());
		boolean done = false;
		int offset = i + 1;
		while (!done) {
			// Scanning starts just after the colon. When no separator is left, the rest is copied
			// and the loop ends, so "Subject:abc" gives the value "abc".
			int temp = keyValue.indexOf(SEPARATOR, offset);
			if (temp == -1) {
				done = true;
				sb.append(keyValue.substring(offset));
			} else {
				sb.append(keyValue.substring(offset, temp));
				sb.append(" ");
				// Skips a fixed three characters past each match before searching again.
				offset = temp + 3;
			}
		}
		value = sb.toString();
	}

	/**
	 * Stores both strings as given, with no parsing.
	 */
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '&';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= '@';
				break;
			case 1:
				chars[i] ^= '+';
				break;
			case 2:
				chars[i] ^= 0x15;
				break;
			case 3:
				chars[i] ^= 0x10;
				break;
			default:
				chars[i] ^= '&';
				break;
			}
		}
		return new String(chars).intern();
	}
}
