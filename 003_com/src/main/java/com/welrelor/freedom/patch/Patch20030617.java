/*
 * Runs one dialect-specific schema statement after logging a start message. Dialect codes 0 to 3
 * each select a statement from the static string table, with 2 and 3 sharing one, and any other
 * code raises an exception that carries the code. The stop flag is read once at entry and decides
 * whether each case returns after its statement or falls into the next one.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20030617 implements DbSchemaPatch {
	@Override
	public void apply(ServerContext serverContext) throws Exception {
		boolean s = PatchDbUtil.stopRequested;
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[2]);

		switch (DatabaseType.getDialectCode()) {
		case 0:
			new NamedStatement(strings[1]).prepare().execute();
			// With the flag set, control falls through every later case, so dialect 0 runs all
			// four statements and then reaches the default throw.
			if(!s) {
				return;
			}
		case 1:
			new NamedStatement(strings[0]).prepare().execute();
			if(!s) {
				return;
			}
		case 2:
			new NamedStatement(strings[4]).prepare().execute();
			if(!s) {
				return;
			}
		case 3:
			new NamedStatement(strings[4]).prepare().execute();
			if(!s) {
				return;
			}
		default:
			throw new Exception(strings[3] + DatabaseType.getDialectCode());
		}
	}
	
	
	private static String[] strings = {
		decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		};
	
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x04;
		}
		return chars;
	}
	
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 103,(char) 15,(char) 30,(char) 124,(char) 4};
		final int len = cs.length;
		char[] chars = cs;
		int i = 0;
		while (len > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}	
}
