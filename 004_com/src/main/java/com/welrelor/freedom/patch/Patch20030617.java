/*
 * Logs strings[4], then picks a statement by dialect code: 0 runs strings[1], 1 runs strings[3],
 * and 2 or 3 run strings[2]. Each case returns right after its update. Any other code throws an
 * Exception whose message is strings[0] followed by the code. With breakEarly set the returns are
 * skipped and the switch falls through. Code 0 then runs all four updates and throws; code 2 runs
 * strings[2] twice and throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * Runs a schema update chosen by the database dialect; an unknown dialect
 * is rejected with an exception.
 * 
 */
public class Patch20030617 implements DbSchemaPatch {

	private static String[] strings =
		{
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		boolean breakEarly = PatchDbUtil.breakEarly;
		cx.getRegistry().logMessage(1, strings[4]);
		// The dialect code is read here and again for the exception text.
		switch (DatabaseDialect.getDialectCode()) {
			case 0 :
				new SimpleUpdate(strings[1]).prepare().execute();
				// This return is the only thing that keeps case 0 from falling into case 1.
				if (!breakEarly)
					return;
			case 1 :
				new SimpleUpdate(strings[3]).prepare().execute();
				if (!breakEarly)
					return;
			case 2 :
				new SimpleUpdate(strings[2]).prepare().execute();
				if (!breakEarly)
					return;
			// Code 3 shares the statement used by code 2.
			case 3 :
				new SimpleUpdate(strings[2]).prepare().execute();
				if (!breakEarly)
					return;
			// Reached for unknown codes, and also reached after any case when breakEarly is set.
			default :
				throw new Exception(
					strings[0]
						+ DatabaseDialect.getDialectCode());
		}
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x76 before decode.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x76;
		}
		return cArr;
	}

	/**
	 * The masks cycle every five chars by index mod 5; each char is XORed in place and the result
	 * is interned.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
				case 0 :
					mask = 110;
					break;
				case 1 :
					mask = 107;
					break;
				case 2 :
					mask = 86;
					break;
				case 3 :
					mask = 45;
					break;
				default :
					mask = 118;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
