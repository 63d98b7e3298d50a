/*
 * Asks the selected mailbox to check the session and replies OK when the check passes, otherwise
 * BAD with a fixed message. As a StateRule, it is accepted only in the BAD state.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class ErrorRule extends StateRule {
	private static String message = decodeChars(prepareChars(""));

	@Override
	public boolean apply(CommandContext context, ImapSession session, List list) throws Exception {
		if (session.getSelectedMailbox().checkSession(session)) {
			session.sendOk(this);
			if (!FetchCommand2.DISABLED)
				return true;
		}
		session.sendBad(this, message);
		return true;
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'j';
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then returns the
	 * interned string.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 'N';
				break;
			case 1:
				chars[i] ^= '"';
				break;
			case 2:
				chars[i] ^= 7;
				break;
			case 3:
				chars[i] ^= 'j';
				break;
			default:
				chars[i] ^= 'j';
				break;
			}
		}
		return new String(chars).intern();
	}
}
