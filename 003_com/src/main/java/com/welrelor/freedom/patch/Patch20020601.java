/*
 * Logs a message and runs a single update statement; cleanup does nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20020601 implements Patch {
	public void apply (ServerContext context) throws Exception {
		context.getErrorLogger().log
		  (1,
		   strings [1]);

		// The updated-row count is ignored, so only an exception from prepare or execute reports a
		// failure to apply's caller.
		NamedStatement stmt = new NamedStatement (strings [0]);
		stmt.prepare().executeUpdate2();
	}

	public void cleanup () {
	}

	/* CODE TO DECODE THE STRINGS */

	private static char[] decodeChars (String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 55;
		}
		return c;
	}

	/**
	 * XORs each char with a key picked by index mod 5 from 79, 101, 67, 1 and 55, and interns the
	 * result.
	 */
	private static String decodeString (char[] c) {
		for (int i = 0, l = c.length; i < l; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 55;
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
	};
}
