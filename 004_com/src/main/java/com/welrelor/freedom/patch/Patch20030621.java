/*
 * Logs strings[6], then, only when the dialect code is 2, builds a MailDatum. Its from and to are
 * both strings[5], object is strings[0], the message is strings[4], and the date is the current
 * time. The datum and strings[1] are passed through invoke on strings[2]/strings[3] for the
 * account getCurrent returns. Any other dialect only logs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

/**
 * When the database dialect code is 2, deliver a mail datum to the current
 * account.
 * 
 */
public class Patch20030621 implements Patch {

	private static String[] strings = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		cx.getRegistry().logMessage(1, strings[6]);
		// There is no default branch, so other dialect codes fall out of the switch and nothing is
		// sent.
		switch (DatabaseDialect.getDialectCode()) {
			case 2 :
				AccountService as = cx.getServerConfig();
				// The recipient is whichever account AccountService reports as current when the
				// patch runs.
				UserAccount admin = as.getCurrent();
				MailDatum datum = new MailDatum();
				datum.from = strings[5];
				datum.object = strings[0];
				datum.to = strings[5];
				datum.message = strings[4];
				// Milliseconds since the epoch, taken at the moment the patch runs.
				datum.date = System.currentTimeMillis();
				cx.invoke(strings[2], strings[3],
					admin.getUserKey(), datum, strings[1]);
		}
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x4 first.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x4;
		}
		return cArr;
	}

	/**
	 * Each char is XORed in place with the mask for its index mod 5, and the result is interned.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
				case 0 :
					mask = 8;
					break;
				case 1 :
					mask = 115;
					break;
				case 2 :
					mask = 82;
					break;
				case 3 :
					mask = 102;
					break;
				default :
					mask = 4;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
