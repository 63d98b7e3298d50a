/*
 * Logs a message and then runs one statement through PatchDbUtil.execute, both taken from the S
 * table; the log comes first, so it is written even if the statement fails.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040616 implements ContextPatch {
	public void apply(ServerContext context) throws Exception {
		context.getLogger().logMessage(1, S[0]);
		PatchDbUtil.execute(S[1]);
	}

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra XOR with the class's own constant; longer
		// input goes to getString unchanged.
		if (chars.length < 2) {
			chars[0] ^= 0x4e;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 7;
				break;
			default:
				key = 78;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
