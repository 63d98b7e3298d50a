/*
 * A StatementBase whose SQL is one fixed text, computed once when the class loads and returned
 * unchanged by every buildSql call.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.sql.StatementBase;

public class SettingsKey extends StatementBase {
	private static String keyName = decodeString(decodeChars(""));

	@Override
	protected String buildSql() throws Exception {
		return keyName;
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x70;
		return chars;
	}
	/**
	 * Each character is XORed with the key entry at its position modulo five, and the result is
	 * interned so that equal texts share one instance.
	 */
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x40 :
			((i % 5) == 1 ? 0x6b :
			((i % 5) == 2 ? 0x17 :
			((i % 5) == 3 ? 0x1c : 0x70))));
		}
		return new java.lang.String(data).intern();
	}
}
