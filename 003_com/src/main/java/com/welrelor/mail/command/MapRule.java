/*
 * Copies the messages of the selected mailbox whose numbers fall in a range set into another
 * folder of the same user. The constructor registers two quoted-token parsers, so apply receives
 * the range text first and the destination folder name second. The destination is opened through
 * the session listener before any copy, so a missing folder ends the command with BAD and no
 * messages copied.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.FolderNotFoundException;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.mail.imap.MessageInfo;
import com.welrelor.mail.imap.Range;
import com.welrelor.mail.imap.RangeList;

import java.util.Iterator;
import java.util.List;

public class MapRule extends StateRule {
	private static String[] messages = {
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars(""))}; 

	public MapRule() {
		List items = this.getItems();
		items.add(new QuotedTokenParser(messages[0]));
		items.add(new QuotedTokenParser(messages[1]));
	}

	@Override
	protected boolean apply(CommandContext context, ImapSession session, List list) throws Exception {
		boolean cond = FetchCommand2.DISABLED;
		String range1 = (String) list.get(0);
		// A set such as "1:3,7" matches 1, 2, 3 and 7. A malformed number makes RangeList throw
		// before the folder is opened.
		Range rl1 = new RangeList(range1);
		String folderName = (String) list.get(1);
		Mailbox selectedMailbox = session.getSelectedMailbox();
		try {
			Mailbox destinationMailbox = session.getListener().openFolder(session.getUserName(),
					folderName);
			// Every message in the selected mailbox is tested, so the cost grows with the mailbox
			// size, not with the size of the range.
			for (Iterator i = selectedMailbox.getMessageList().iterator(); i.hasNext();) {
				MessageInfo info = (MessageInfo) i.next();
				long messageUid = info.uid;
				int messageIndex = info.number;
				msg: {
					// UID commands match the range against UIDs, others against sequence numbers
					if (context.isAuthenticated()) {
						if (!rl1.matches(messageUid))
							break msg;
						selectedMailbox.copyByUid(messageUid, destinationMailbox);
						// Leaving the block here keeps the sequence-number branch below from
						// copying the same message a second time.
						if (!cond)
							break msg;
					}
					if (rl1.matches(messageIndex)) {
						selectedMailbox.copyByIndex(messageIndex, destinationMailbox);
					}
				}
				// Called once per message, whether or not the message matched.
				session.maybeFlush();
				if (cond)
					break;
			}
			session.sendOk(this);
		} catch (FolderNotFoundException e) {
			session.sendBad(this, messages[3], messages[2]);
		}
		return true;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'W';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch ((i % 5)) {
			case 0:
				chars[i] ^= '\n';
				break;
			case 1:
				chars[i] ^= '\27';
				break;
			case 2:
				chars[i] ^= 'f';
				break;
			case 3:
				chars[i] ^= '_';
				break;
			default:
				chars[i] ^= 'W';
				break;
			}
		}
		return new String(chars).intern();
	}
}
