/*
 * Base for commands whose arguments come from an ordered list of parsers. execute feeds the
 * context's tokenizer to each parser in turn, rejects input that has tokens left over, and passes
 * the parsed values to the subclass's apply. A parse failure or a leftover token is answered with
 * an untagged message ending in the usage text from describe(), and apply is then skipped.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapConstants;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

abstract class ListRule extends Rule implements Command, ImapConstants {
	private static String[] messages = {
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars(""))}; 

	@Override
	public boolean execute(CommandContext context, ImapSession session) throws Exception {
		boolean cond = FetchCommand2.DISABLED;
		StringTokenizer t = context.getTokenizer();
		List values = new ArrayList();
		List items = getItems();
		for (Iterator i = items.iterator(); i.hasNext();) {
			Parser2 creator = (Parser2) i.next();
			// Any Throwable from a parser is logged under code 31 and reported, not only an
			// Exception, and the remaining parsers never run.
			try {
				values.add(creator.parse(t));
			} catch (Throwable th) {
				String message = th.getMessage() + messages[1] + describe();
				Log.logMessageAndError(31, message, th);
				session.sendUntagged(message);
				return true;
			}
			if (!cond)
				continue;
			break;
		}
		// Every parser has taken what it needs, so anything still unread means too many arguments,
		// e.g. "1:3 Trash extra" against MapRule's two parsers.
		if (t.hasMoreTokens()) {
			String message = messages[0] + describe();
			session.sendUntagged(message);
			return true;
		}
		// values holds one entry per parser, in item order, e.g. ["1:3", "Trash"] for MapRule.
		return apply(context, session, values);
	}

	protected abstract boolean apply(CommandContext context, ImapSession session, List list)
			throws Exception;

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'e';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch ((i % 5)) {
			case 0:
				chars[i] ^= 'y';
				break;
			case 1:
				chars[i] ^= 'E';
				break;
			case 2:
				chars[i] ^= 'O';
				break;
			case 3:
				chars[i] ^= 'Q';
				break;
			default:
				chars[i] ^= 'e';
				break;
			}
		}
		return new String(chars).intern();
	}
}
