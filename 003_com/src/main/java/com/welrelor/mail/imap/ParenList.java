package com.welrelor.mail.imap;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ParenList
{
	private static String parseErrorMessage;
	
	private List tokens;

	public ParenList()
	{
		tokens = new ArrayList();
	}

	public ParenList(final String s) throws Exception
	{
		final int sentinel = MailFlags.sentinel;
		tokens = new ArrayList();
		final boolean hasPrefix = s.startsWith("");
		String substring = s;
		if (hasPrefix) {
			substring = s.substring(1);
		}
		checkEnd: {
			if (hasPrefix) {
				if (substring.endsWith("")) {
					substring = substring.substring(0, substring.length() - 1);
					if (sentinel == 0) {
						break checkEnd;
					}
				}
				throw new ListParseException(ParenList.parseErrorMessage);
			}
		}
		final StringTokenizer stringTokenizer = new StringTokenizer(substring, " ");
		while (stringTokenizer.hasMoreTokens()) {
			tokens.add(stringTokenizer.nextToken());
			if (sentinel != 0) {
				break;
			}
		}
	}

	public void add(final String s) {
		tokens.add(s);
	}

	@Override
	public String toString() {
		final int sentinel = MailFlags.sentinel;
		final StringBuffer sb = new StringBuffer();
		sb.append('(');
		int n = 0;
		while (n < tokens.size()) {
			if (n > 0) {
				sb.append(' ');
			}
			sb.append((String) tokens.get(n));
			++n;
			if (sentinel != 0) {
				break;
			}
		}
		sb.append(')');
		return sb.toString();
	}

	public List getTokens() {
		return tokens;
	}

	// First step of decoding an obfuscated string literal.
	private static char[] xorChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length < 2) {
			final char[] array = charArray;
			final int n = 0;
			array[n] ^= 'q';
		}
		return charArray;
	}

	// Second step: XORs each character with a key that cycles over five values.
	private static String decodeString(final char[] array) {
		final int length = array.length;
		for (int index = 0; length > index; index++) {
			switch (index % 5) {
				case 0:
					array[index] ^= '\u0006';
					break;
				case 1:
					array[index] ^= '#';
					break;
				case 2:
					array[index] ^= '\u0002';
					break;
				case 3:
					array[index] ^= '\u0014';
					break;
				default:
					array[index] ^= 'q';
					break;
			}
		}
		return new String(array).intern();
	}

	static {
		ParenList.parseErrorMessage = decodeString(xorChars(""));
	}
}
