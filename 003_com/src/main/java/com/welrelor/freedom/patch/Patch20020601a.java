/*
 * Schema patch that logs a message and runs a first statement for every dialect except 2. It then
 * picks at most one more statement by dialect: 0 and 1 each have their own, 2 has none, and any
 * other code throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20020601a implements DbSchemaPatch {
	public void apply (ServerContext context) throws Exception {
		boolean stopRequested = PatchDbUtil.stopRequested;

		context.getErrorLogger().log
		  (1,
		   strings [4]);

		// For an unknown dialect this statement has already run before the switch below throws.
		if (DatabaseType.getDialectCode() != 2) {
			NamedStatement stmt = new NamedStatement (strings [0]);
			stmt.prepare().executeUpdate2();
		}

		// Null means no second statement runs.
		String colName = null;
		switch (DatabaseType.getDialectCode()) {
		case 0:
			colName = strings [1];
			break;
		case 1:
			colName = strings [2];
			break;
		case 2:
			// nothing further to run for this dialect
			colName = null;
			break;
		default:
			throw new Exception (strings [3]);
		}

		// With the flag set, this throws even for a supported dialect, after the first statement
		// but before the second.
		if (stopRequested) {
			throw new Exception (strings [3]);
		}

		if (colName != null) {
			NamedStatement stmt = new NamedStatement
				(colName);
			stmt.prepare().executeUpdate2();
		}
	}

	public void cleanup () {
	}

	/* CODE TO DECODE THE STRINGS */

	private static char[] decodeChars (String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 52;
		}
		return c;
	}

	/**
	 * XORs each char with a key picked by index mod 5 from 67, 4, 1, 41 and 52, and interns the
	 * result.
	 */
	private static String decodeString (char[] c) {
		for (int i = 0, l = c.length; i < l; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 67;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 52;
				break;
			}
			c[i] = (char)(c[i] ^ key);
		}
		return new String(c).intern();
	}

	/* TABLE OF DECODED STRINGS */

	private static String[] strings = {
		/* 0 */ decodeString(decodeChars("")),
		/* 1 */ decodeString(decodeChars("")),
		/* 2 */ decodeString(decodeChars("")),
		/* 3 */ decodeString(decodeChars("")),
		/* 4 */ decodeString(decodeChars("")),
	};
}
