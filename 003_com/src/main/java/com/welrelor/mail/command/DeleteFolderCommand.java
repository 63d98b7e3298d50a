/*
 * Deletes one of the user's mailboxes by name through the session's listener, first dropping the
 * selection when that mailbox is the one open, and answers with OK, or with BAD plus a logged
 * warning.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

/**
 * This command removes a mailbox of the user.
 */
class DeleteFolderCommand extends ReplyRule
{
	private static String[] strings = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars(""))
	};

	public DeleteFolderCommand()
	{
		getItems().add(new QuotedTokenParser(strings[0]));
	}

	@Override
	public boolean apply(CommandContext context, ImapSession session, List params)
		   throws Exception
	{
		String name = (String) params.get(0);

		// Done before removal so the session stops holding the mailbox being removed; equals is
		// case-sensitive, so a name that differs only in case leaves the selection alone.
		if(session.getSelectedFolder().equals(name))
			session.setSelectedMailbox(null);

		// removeMailbox reports success as a boolean; false falls through to BAD and to the
		// warning naming both the mailbox and the user.
		if(session.getListener().removeMailbox(session.getUserName(), name)) {
			session.sendOk(this);
			if(!FetchCommand2.sDebug)
				return true;
		}

		session.sendBad(this);

		logger().warn(strings[3] + name + strings[1] + session.getUserName() + strings[2]);

		return true;
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 40;

		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 40;
			switch(i % 5) {
				case 0:
					ch = 120;
					break;
				case 1:
					ch = 85;
					break;
				case 2:
					ch = 8;
					break;
				case 3:
					ch = 14;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}
}
