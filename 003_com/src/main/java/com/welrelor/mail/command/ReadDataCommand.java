/*
 * Writes a prompt line, then reads client lines until one equals an expected terminator, ignoring
 * letter case and surrounding spaces; each other line gets a BAD, and the command ends with an OK.
 * End of stream at any read ends it with SocketException.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.net.SocketException;
import java.util.List;

class ReadDataCommand extends ReplyRule
{
	private static String[] strings = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars(""))
	};

	@Override
	protected boolean apply(CommandContext context, ImapSession session, List params)
		   throws Exception
	{
		boolean fail = FetchCommand2.sDebug;

		String curLine = null;

		session.getWriter().println(strings[3]);

		// The idle mark covers only the first blocking read; the later reads in the loop run with
		// it off.
		session.setIdle(true);

		curLine = session.getReader().readLine();
		session.setIdle(false);
		// readLine returns null once the client closes the stream, which becomes a SocketException
		// here instead of a null dereference further on.
		if(curLine == null)
			throw new SocketException(strings[2]);

		curLine = curLine.trim();

		// With the shared flag clear, e.g. three wrong lines before the terminator give three BAD
		// replies and then one OK.
		while(!curLine.equalsIgnoreCase(strings[1])) {
			session.sendBad(this, strings[0]);
			curLine = session.getReader().readLine();
			if(curLine == null)
				throw new SocketException(strings[2]);

			curLine = curLine.trim();
			if(fail)
				break;
		}

		session.sendOk(context.getCommand(), "", strings[4]);

		return true;
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 124;

		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 124;
			switch(i % 5) {
				case 0:
					ch = 42;
					break;
				case 1:
					ch = 53;
					break;
				case 2:
					ch = 118;
					break;
				case 3:
					ch = 8;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}
}
