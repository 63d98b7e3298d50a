/*
 * Registers a patch entry under registry key 1 and runs one update statement. Both texts come from
 * a two-entry table decoded once at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020413 implements Patch {

	public void apply(ServerContext context) throws Exception {
		context.getRegistry().register(1, patchStrings[1]);

		// This runs after registration and has no dialect check. Any failure leaves apply as an
		// exception.
		new SimpleUpdate(patchStrings[0]).prepare().executeUpdate();
	}

	public void cleanup() { }

	private static String[] patchStrings;
	static {
		patchStrings = new String[]{
			decodeString(prepareChars("")),
			decodeString(prepareChars(""))
		};
	}
	private static char[] prepareChars(String buf) {
		char[] chars = buf.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x1e;
		}
		return chars;
	}
	private static String decodeString(char[] chars) {
		int charlen = chars.length;
		for (int x = 0; x < charlen; x++) {
			int splitter = 0;
			// The index modulo 5 picks the key, so index 3 and index 8 are both XORed with 0x5f.
			switch (x % 5) {
				case 0: splitter = 0x08; break;
				case 1: splitter = 0x29; break;
				case 2: splitter = 0x31; break;
				case 3: splitter = 0x5f; break;
				default: splitter = 0x1e; break;
			}
			chars[x] ^= splitter;
		}
		return new String(chars).intern();
	}
}
