/*
 * Runs a dialect-dependent series of update statements. For dialect 1 it runs six statements and
 * returns when no stop was requested. Dialect 0 goes straight to three shared statements, and any
 * other code throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20020518b implements Patch {
	private ServerContext context;

	private void runVersionUpdates () throws Exception {
		// Read once at the start; later changes to the flag are not seen.
		boolean stopRequested = PatchDbUtil.stopRequested;

		NamedStatement stmt;

		// only dialect codes 0 and 1 are supported
		switch (DatabaseType.getDialectCode()) {
		case 0:
			break;
		case 1:
			// The update results are not checked, so only exceptions from prepare or execute stop
			// the sequence.
			stmt = new NamedStatement (strings [0]);
			stmt.prepare().executeUpdate2();

			stmt = new NamedStatement (strings [10]);

			stmt = new NamedStatement (strings [7]);

			stmt = new NamedStatement (strings [1]);
			stmt.prepare().executeUpdate2();

			stmt = new NamedStatement (strings [8]);
			stmt.prepare().executeUpdate2();

			stmt = new NamedStatement (strings [11]);
			stmt.prepare().executeUpdate2();

			stmt = new NamedStatement (strings [2]);
			stmt.prepare().executeUpdate2();

			stmt = new NamedStatement (strings [3]);
			stmt.prepare().executeUpdate2();

			if (!stopRequested) {
				return;
			}
			break;
		default:
			throw new Exception (strings [5]);
		}

		// Reached by dialect 0, and by dialect 1 only when the stop flag is set.
		stmt = new NamedStatement (strings [6]);
		stmt.prepare().executeUpdate2();

		stmt = new NamedStatement (strings [9]);
		stmt.prepare().executeUpdate2();

		stmt = new NamedStatement (strings [4]);
		stmt.prepare().executeUpdate2();

		// With the flag set, the shared statements have already run before this throw.
		if (stopRequested) {
			throw new Exception (strings [5]);
		}
	}

	/**
	 * Logs first, then runs the updates; exceptions from runVersionUpdates propagate unchanged.
	 */
	public void apply (ServerContext context) throws Exception {
		this.context = context;
		context.getErrorLogger().log
		  (1,
		   strings [12]);

		runVersionUpdates();
	}

	public void cleanup () {
	}

	/* CODE TO DECODE THE STRINGS */

	private static char[] decodeChars (String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 74;
		}
		return c;
	}

	/**
	 * Same scheme as the other patches: the key is picked by index mod 5, here from 106, 2, 44,
	 * 105 and 74, and the result is interned.
	 */
	private static String decodeString (char[] c) {
		for (int i = 0, l = c.length; i < l; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 74;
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
		/* 5 */ decodeString(decodeChars("")),
		/* 6 */ decodeString(decodeChars("")),
		/* 7 */ decodeString(decodeChars("")),
		/* 8 */ decodeString(decodeChars("")),
		/* 9 */ decodeString(decodeChars("")),
		/* 10 */ decodeString(decodeChars("")),
		/* 11 */ decodeString(decodeChars("")),
		/* 12 */ decodeString(decodeChars("")),
	};
}
