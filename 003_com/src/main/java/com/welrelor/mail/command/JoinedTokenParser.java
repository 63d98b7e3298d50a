package com.welrelor.mail.command;

import java.util.StringTokenizer;

final class JoinedTokenParser implements Parser2 {
	private String token;
	private static String[] messages = {
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars(""))}; 

	public JoinedTokenParser(String token) {
		this.token = token;
	}

	public Object parse(StringTokenizer t) throws Exception {
		boolean cond = FetchCommand2.DISABLED;
		StringBuffer sb = new StringBuffer();
		while (t.hasMoreTokens()) {
			sb.append(t.nextToken());
			if (t.hasMoreTokens()) {
				sb.append(' ');
			}
			if (!cond)
				continue;
			break;
		}
		return sb.toString();
	}

	public String getName() {
		return messages[0] + token + messages[1];
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '\34';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch ((i % 5)) {
			case 0:
				chars[i] ^= '0';
				break;
			case 1:
				chars[i] ^= ',';
				break;
			case 2:
				chars[i] ^= '9';
				break;
			case 3:
				chars[i] ^= '\u0007';
				break;
			default:
				chars[i] ^= '\34';
				break;
			}
		}
		return new String(chars).intern();
	}
}
