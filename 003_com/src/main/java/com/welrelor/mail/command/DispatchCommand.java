/*
 * Handles a line that first resolved to BAD by taking its first token as the name of a subcommand
 * and running that subcommand with the context marked, a mark that DeleteCommand and SearchCommand
 * read as a switch to UID matching and UID output. Any other subcommand, or a line with fewer than
 * two tokens, raises ListParseException.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.CommandContextImpl;
import com.welrelor.mail.imap.ImapResult;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.ListParseException;

import java.util.StringTokenizer;

class DispatchCommand extends Rule implements Command {
	private static String[] strings = {
		decodeChars(prepareChars("")),
		decodeChars(prepareChars(""))
	};

	@Override
	public boolean accepts(ImapResult result) {
		// Claims only results equal to ImapResult.BAD.
		return result == ImapResult.BAD;
	}

	@Override
	public boolean execute(CommandContext context, ImapSession session)
		   throws Exception {
		Command command = null;

		StringTokenizer tokenizer = context.getTokenizer();
		int count = tokenizer.countTokens();

		new StringTokenizer(context.getTag());

		// Needs the subcommand name plus at least one more token, such as a key followed by a
		// message set.
		if(count < 2)
			throw new ListParseException(strings[1]);
		else {
			String key = tokenizer.nextToken();
			command = session.parseCommand(key);
			if(command instanceof FetchCommand || command instanceof DeleteCommand ||
			   command instanceof MapRule || command instanceof SearchCommand) {
				// The cast needs the context to be a CommandContextImpl; any other implementation
				// throws ClassCastException here.
				CommandContextImpl impl = (CommandContextImpl)context;
				impl.setAuthenticated(true);

				command.execute(context, session);
				// A delegated run returns true only while the shared flag is clear; otherwise
				// control goes on to the throw below.
				if(!FetchCommand2.sDebug)
					return true;
			}

			throw new ListParseException(strings[0]);
		}
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 96;

		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 96;
			switch(i % 5) {
				case 0:
					ch = 110;
					break;
				case 1:
					ch = 71;
					break;
				case 2:
					ch = 27;
					break;
				case 3:
					ch = 1;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}
}
