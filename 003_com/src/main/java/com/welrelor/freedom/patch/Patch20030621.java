/*
 * Sends a single message through the server context, but only when the dialect code is 2; every
 * other dialect logs the start message and returns. The message is a MailDatum whose sender and
 * recipient are the same table string and which is stamped with the current time. It is dispatched
 * with the default account's user key as one of the call arguments.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.util.AbstractLogger;

public class Patch20030621 implements Patch {
	
	@Override
	public void apply(ServerContext serverContext) throws Exception {
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[2]);
		if(DatabaseType.getDialectCode() == 2) {
			final UserAccount nextAccount = serverContext.getSettings().getDefaultAccount();
			final MailDatum mailDatum = new MailDatum();
			mailDatum.from = strings[3];
			mailDatum.object = strings[4];
			mailDatum.to = strings[3];
			mailDatum.message = strings[5];
			// The timestamp is in epoch milliseconds, taken at the moment the patch runs.
			mailDatum.date = System.currentTimeMillis();
			// The table strings are passed through unchanged, so only the user key and the message
			// differ from one run to the next.
			serverContext.invokeWithThreeArgs(strings[6], strings[1], nextAccount.getUserKey(), mailDatum, strings[0]);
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
			chars[0] ^= 0x21;
		}
		return chars;
	}
	
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 19,(char) 9,(char) 125,(char) 38,(char) 33};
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
