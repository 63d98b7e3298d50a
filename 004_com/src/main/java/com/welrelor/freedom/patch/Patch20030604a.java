/*
 * Logs strings[1], then prepares and executes the one statement in strings[0] via SimpleUpdate.
 * There is no dialect check, so the same statement runs on every database. Exceptions from prepare
 * or execute propagate out of apply.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Runs a single schema update.
 * 
 */

public class Patch20030604a implements Patch {

	private static String[] strings = {
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		cx.getRegistry().logMessage(1, strings[1]);
		// Prepare must come before execute; both are chained on the same new SimpleUpdate.
		new SimpleUpdate(strings[0]).prepare().execute();
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x7c before decoding.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x7c;
		}
		return cArr;
	}

	/**
	 * The mask repeats every five chars by index mod 5; chars are XORed in place and the result is
	 * interned.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
			case 0:
				mask = 114;
				break;
			case 1:
				mask = 94;
				break;
			case 2:
				mask = 69;
				break;
			case 3:
				mask = 50;
				break;
			default:
				mask = 124;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
