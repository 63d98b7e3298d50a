/*
 * Logs a message, then runs three statements through SimpleUpdate, each prepared and executed in
 * turn. This happens only when DatabaseDialect reports code 2; any other code leaves apply doing
 * nothing beyond the log. Implements DbSchemaPatch rather than Patch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * Runs three schema updates when the database dialect code is 2.
 * 
 */
public class Patch20030604 implements DbSchemaPatch {

	private static String[] strings = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		cx.getRegistry().logMessage(1, strings[0]);
		// There is no default branch, so unknown dialects are ignored rather than rejected.
		switch (DatabaseDialect.getDialectCode()) {
			case 2 :
				// The statements run in the order 1, 3, 2, not array order; editing the table must
				// keep that mapping.
				new SimpleUpdate(strings[1]).prepare().execute();
				new SimpleUpdate(strings[3]).prepare().execute();
				new SimpleUpdate(strings[2]).prepare().execute();
			break;
		}
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x2 first.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x2;
		}
		return cArr;
	}

	/**
	 * Each char is XORed in place with a mask chosen by index mod 5, and the result is interned.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
			case 0:
				mask = 57;
				break;
			case 1:
				mask = 51;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 125;
				break;
			default:
				mask = 2;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
