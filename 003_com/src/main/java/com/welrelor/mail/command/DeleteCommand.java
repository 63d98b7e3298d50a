/*
 * Stores a flag list on each message of the selected mailbox whose UID or sequence number falls in
 * a given set, and reports the resulting flags as untagged lines unless the flag list asks for
 * silence. apply walks the message list once, flushing after each message, and ends with a tagged
 * OK.
 */
package com.welrelor.mail.command;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.mail.imap.MessageInfo;
import com.welrelor.mail.imap.Range;
import com.welrelor.mail.imap.RangeList;

import java.util.Iterator;
import java.util.List;

/**
 * This command sets flags on the messages in a range.
 */
public class DeleteCommand extends StateRule
{
	/**
	 * Looked up by index: entry 0 is the marker that makes the store silent, entries 1 to 3 build
	 * the untagged replies, and entries 4 and 5 go to the argument parsers.
	 */
	private static String[] strings = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars(""))
	};

	/**
	 * Two argument parsers are registered; apply later casts args 0 and 1 to String, as the set
	 * and the flag list.
	 */
	public DeleteCommand()
	{
		getItems().add(new QuotedTokenParser(strings[4]));
		getItems().add(new JoinedTokenParser(strings[5]));
	}

	@Override
	protected boolean apply(CommandContext context, ImapSession session, List args)
		   throws Exception
	{
		// Read once per call; while it is false each labelled block is left as soon as its case is
		// handled, and the loop visits every message.
		boolean blocked = FetchCommand2.sDebug;

		String set = (String)args.get(0);
		Range  ranges = new RangeList(set);
		String flagstr = (String)args.get(1);

		String value = flagstr.toUpperCase();
		boolean silent = false;

		// The test runs on an upper-cased copy, so the marker matches in any letter case, while
		// setFlag still gets the flag list as given.
		if(value.indexOf(strings[0]) != -1)
			silent = true;

		Mailbox mailbox = session.getSelectedMailbox();

		Iterator iterator = mailbox.getMessageList().iterator();
		while(iterator.hasNext()) {
			MessageInfo info  = (MessageInfo)iterator.next();
			long   uid   = info.uid;
			int    index = info.number;

			storeFlags: {
				// DispatchCommand sets this mark before delegating; the set is then matched
				// against UIDs, and replies carry the UID as well as the sequence number.
				if(context.isAuthenticated()) {
					if(!ranges.matches(uid))
						break storeFlags;

					if(mailbox.setFlag(info, flagstr)) {
						if(silent)
							break storeFlags;

						String flags = mailbox.getFlagsByUid(uid);
						session.sendUntaggedLine(index + strings[1] + flags + strings[3] + uid + "");
						if(!blocked)
							break storeFlags;
					}

					// Reached when setFlag returns false: the client gets an untagged line naming
					// the UID instead of the flags.
					session.sendUntaggedLine(strings[2] + uid);
					if(!blocked)
						break storeFlags;
				}

				// Without the mark, the set is matched against sequence numbers, e.g. a set
				// covering 2 picks the message numbered 2 whatever its UID.
				if(!ranges.matches(index))
					break storeFlags;

				if(mailbox.setFlag(info, flagstr)) {
					if(silent)
						break storeFlags;

					RuntimeState.getService().refresh();

					String flags = mailbox.getFlagsByIndex(index);
					session.sendUntaggedLine(Integer.toString(index) + strings[1] + flags + "");
					if(!blocked)
						break storeFlags;
				}

				// A failed store on this path is reported through sendBad with the sequence
				// number, and the loop goes on with the next message.
				session.sendBad(this, strings[2] + index);
			}

			// Flushing per message pushes each reply out before the next store starts.
			session.getWriter().flush();
			if(blocked)
				break;
		}

		session.sendOk(this);

		return true;
	}

	@Override
	public boolean isRepeatable()
	{
		return false;
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 126;

		return chars;
	}

	/**
	 * Builds each table entry: every char is XORed with a key picked by its position modulo five,
	 * and the result is interned.
	 */
	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 126;
			switch(i % 5) {
				case 0:
					ch = 52;
					break;
				case 1:
					ch = 51;
					break;
				case 2:
					ch = 46;
					break;
				case 3:
					ch = 52;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}

}
