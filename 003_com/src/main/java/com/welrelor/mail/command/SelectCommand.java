/*
 * Opens the named folder of the session's user read-only through the listener, hands the resulting
 * mailbox back to the listener with putFolder, and replies OK.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Mailbox;

import java.util.List;

class SelectCommand extends ReplyRule
{
	/**
	 * Passed to the only argument parser; apply reads args 0 as the folder name.
	 */
	private static String name3 = decodeChars(prepareChars(""));

	public SelectCommand()
	{
		getItems().add(new QuotedTokenParser(name3));
	}

	@Override
	protected boolean apply(CommandContext context, ImapSession session, List args)
		   throws Exception
	{
		String name = (String) args.get(0);
		// Any exception from opening or storing the folder leaves apply at once, so OK is sent
		// only after both listener calls return.
		Mailbox mailbox = session.getListener().openFolderReadOnly(session.getUserName(), name);
		session.getListener().putFolder(session.getUserName(), mailbox);
		session.sendOk(this);
		return true;
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 49;

		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 49;
			switch(i % 5) {
				case 0:
					ch = 97;
					break;
				case 1:
					ch = 100;
					break;
				case 2:
					ch = 81;
					break;
				case 3:
					ch = 92;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}
}
