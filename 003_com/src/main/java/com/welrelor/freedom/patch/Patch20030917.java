/*
 * Logs a start message and then executes one schema statement from the string table for every
 * dialect, with no dialect check and no stop-flag handling.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20030917 implements Patch {
	
	@Override
	public void apply(final ServerContext serverContext) throws Exception {
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[1]);
		// Nothing here catches a failure from prepare or execute, so it propagates out of apply.
		new NamedStatement(strings[0]).prepare().execute();
	}


	private static String[] strings = {
		decrypt(xorChars(""))
		,decrypt(xorChars(""))
		};
	
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x0b;
		}
		return chars;
	}
	
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		// Character i is XORed with keys[i % 5], so positions 0, 5 and 10 all use the first key.
		final char[] keys = new char[]{(char) 26,(char) 74,(char) 47,(char) 50,(char) 11};
		final int length = cs.length;
		char[] chars = cs;
		int i = 0;
		while (length > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
	
}
