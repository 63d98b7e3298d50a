/*
 * Logs a message and then runs one statement through PatchDbUtil.execute; unlike the similar
 * patches above, the log text here is S[1] and the statement is S[0].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040629a implements ContextPatch {

    // - CLASS IMPLEMENTATION
    // ------------------------------------------------------------------
	
	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext context) throws Exception {
		context.getLogger().logMessage(1, S[1]);
		// This runs after the log line, so the message is written even when the statement throws
		// and apply passes the exception on.
		PatchDbUtil.execute(S[0]);
	}

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			// Applies only to a one-character input; longer strings reach getString unchanged.
			chars[0] ^= 6;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
