/*
 * Reads one argument from a tokenizer. A double-quoted argument that spans several tokens is
 * joined back into one string with single spaces, and its outer quotes are removed. Unquoted
 * tokens come back as read. Error messages include the parser's token, and ListRule puts that text
 * at the front of its reply.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.Assertions;

import java.util.StringTokenizer;

class QuotedTokenParser implements Parser2 {
	/**
	 * Argument name, used in error messages and returned by getName for the usage text.
	 */
	private String token;
	private boolean optional;
	private static String[] messages = {
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars(""))}; 

	public QuotedTokenParser(String token) {
		this.token = token;
	}

	public Object parse(StringTokenizer t) throws Exception {
		boolean cond = FetchCommand2.DISABLED;
		if (!t.hasMoreTokens())
			throw new Exception(messages[1] + token + "");
		String string = t.nextToken();
		Assertions.check(string.length() > 0);
		StringBuffer sb = new StringBuffer(string);
		if (sb.charAt(0) == '"') {
			while (true) {
				// A lone '"' token counts only as an opening quote, so reading goes on. For
				// example, the tokens '"My' and 'Folder"' become 'My Folder'.
				if (sb.length() != 1 && sb.charAt(sb.length() - 1) == '"') {
					sb.deleteCharAt(0);
					sb.deleteCharAt(sb.length() - 1);
					break;
				}
				if (t.hasMoreTokens()) {
					sb.append(" ");
					sb.append(t.nextToken());
					if (!cond)
						continue;
				}
				// Input ended before a closing quote was found.
				throw new Exception(messages[0] + token + "");
			}
		}
		return sb.toString();
	}

	public String getName() {
		return "" + token + "";
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'J';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch ((i % 5)) {
			case 0:
				chars[i] ^= '\t';
				break;
			case 1:
				chars[i] ^= '\f';
				break;
			case 2:
				chars[i] ^= 'z';
				break;
			case 3:
				chars[i] ^= '#';
				break;
			default:
				chars[i] ^= 'J';
				break;
			}
		}
		return new String(chars).intern();
	}
}
