/*
 * Registers a patch entry with the context's registry under key 1, then runs eight update
 * statements in a fixed order, but only when the database dialect code is 1. The statement texts
 * come from a static table that is built once at class load: each literal passes through
 * prepareChars and then decodeString. apply indexes that table directly, so the order in which
 * statements run is not the table's order.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020318 implements Patch {

	public void apply(ServerContext context) throws Exception {
		context.getRegistry().register(1, patchStrings[8]);

		// On any other dialect code the patch only registers itself and changes no data.
		if (DatabaseDialect.getDialectCode() == 1) {
			new SimpleUpdate(patchStrings[5]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[7]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[2]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[0]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[1]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[3]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[4]).prepare().executeUpdate();
			new SimpleUpdate(patchStrings[6]).prepare().executeUpdate();
		}
	}

	public void cleanup() { }

	private static String[] patchStrings;
	static {
		patchStrings = new String[]{
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars(""))
		};
	}
	/**
	 * For input shorter than two chars, the first char is XORed with the same constant that
	 * decodeString uses at index 4. Longer input is returned unchanged.
	 */
	private static char[] prepareChars(String buf) {
		char[] chars = buf.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x0d;
		}
		return chars;
	}
	private static String decodeString(char[] chars) {
		int charlen = chars.length;
		for (int x = 0; x < charlen; x++) {
			int splitter = 0;
			// The key is picked by index modulo 5, so it repeats every five chars. For example,
			// index 7 gives 7 % 5 = 2 and key 0x68. XOR with the same key twice gives back the
			// input.
			switch (x % 5) {
				case 0: splitter = 0x4c; break;
				case 1: splitter = 0x28; break;
				case 2: splitter = 0x68; break;
				case 3: splitter = 0x06; break;
				default: splitter = 0x0d; break;
			}
			chars[x] ^= splitter;
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
