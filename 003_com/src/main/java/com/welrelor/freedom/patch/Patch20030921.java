/*
 * Runs dialect-specific schema statements after logging a start message. Dialect 3 executes three
 * statements and dialects 0 and 1 one each. Dialect 2 is rejected with an exception, and any other
 * code returns without changes. The stop flag is read once at entry and makes each case either
 * return after its work or fall into the next.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20030921 implements DbSchemaPatch {
	@Override
	public void apply(ServerContext serverContext) throws Exception {
		boolean s = PatchDbUtil.stopRequested;
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[2]);
		switch (DatabaseType.getDialectCode()) {
		case 3:
			new NamedStatement(strings[6]).prepare().execute();
			new NamedStatement(strings[1]).prepare().execute();
			new NamedStatement(strings[4]).prepare().execute();
			// With the flag set, dialect 3 falls through into cases 0 and 1, running five
			// statements in all, and then reaches the throw in case 2.
			if(!s) {
				return;
			}
		case 0:
			new NamedStatement(strings[0]).prepare().execute();
			if(!s) {
				return;
			}
		case 1:
			new NamedStatement(strings[5]).prepare().execute();
			if(!s) {
				return;
			}
		case 2:
			throw new Exception(strings[3]);
		default:
			return;
		}
	}
	
	private static String[] strings = {
		decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		};
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x16;
		}
		return chars;
	}
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 27,(char) 8,(char) 15,(char) 117,(char) 22};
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
