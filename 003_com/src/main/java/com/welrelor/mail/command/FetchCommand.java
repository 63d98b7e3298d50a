/*
 * Answers a message fetch request. The constructor registers two argument parsers, so apply gets
 * the message set at index 0 and the item list at index 1. apply first expands macro items into
 * their component items and rejoins bracketed section items that were split across tokens. It then
 * turns each item into a Token writer, putting a UID writer first when the context is
 * authenticated. Finally, it walks the selected mailbox's messages, writes one response line for
 * each message in the range, and marks messages read when any written item reports isOptional.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.format.DateWriter;
import com.welrelor.mail.format.HeaderWriter2;
import com.welrelor.mail.format.MessageContext;
import com.welrelor.mail.format.PartNameWriter;
import com.welrelor.mail.format.RangeEndWriter;
import com.welrelor.mail.format.SizeWriter;
import com.welrelor.mail.format.TemplateSpec;
import com.welrelor.mail.format.Token;
import com.welrelor.mail.format.UidWriter;
import com.welrelor.mail.format.WriterException;
import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapFolder;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.ListParseException;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.mail.imap.MessageInfo;
import com.welrelor.mail.imap.MessageList;
import com.welrelor.mail.imap.Range;
import com.welrelor.mail.imap.RangeList;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FetchCommand extends StateRule {
	public FetchCommand() {
		super();
		// Registration order fixes the positions apply reads: message set first, then items.
		getItems().add(new QuotedTokenParser(STRINGS[16])); // message set
		getItems().add(new TokenArgument(STRINGS[17])); // items
	}
	
	@Override
	protected boolean apply(CommandContext commandContext, ImapSession imapSession, List list) throws Exception {
		boolean sDebug = FetchCommand2.sDebug;
		String messageSet = (String) list.get(0);
		Range rangeList = new RangeList(messageSet);
		List fetchItems = (List) list.get(1);

		// Check for macros and update them before we call parseFetchItem on them
		for (int i = 0; i < fetchItems.size(); i++) {
			String item = (String) fetchItems.get(i);
			if (item.equalsIgnoreCase(STRINGS[12])) {
				fetchItems.remove(i);
				fetchItems.add(i, STRINGS[15]);
				fetchItems.add(i + 1, STRINGS[8]);
				fetchItems.add(i + 2, STRINGS[1]);
				fetchItems.add(i + 3, STRINGS[13]);
				if (!sDebug) {
					continue;
				}
			}

			if (item.equalsIgnoreCase(STRINGS[5])) {
				fetchItems.remove(i);
				fetchItems.add(i, STRINGS[15]);
				fetchItems.add(i + 1, STRINGS[8]);
				fetchItems.add(i + 2, STRINGS[1]);
				if (!sDebug) {
					continue;
				}
			}

			if (item.equalsIgnoreCase(STRINGS[10])) {
				fetchItems.remove(i);
				fetchItems.add(i, STRINGS[15]);
				fetchItems.add(i + 1, STRINGS[8]);
				fetchItems.add(i + 2, STRINGS[1]);
				fetchItems.add(i + 3, STRINGS[13]);
				fetchItems.add(i + 4, STRINGS[4]);
				if (!sDebug) {
					continue;
				}
			}

			// Following tokens are joined with a space and removed until one contains ']'; for
			// example, "X[a" and "b]" become "X[a b]". Running out of tokens first throws
			// ListParseException.
			if (StringUtils.startsWithIgnoreCase(item, STRINGS[3]) || StringUtils.startsWithIgnoreCase(item, STRINGS[0])) {
				// join the following tokens until the closing bracket
				while (item.indexOf(']') == -1) {
					if ((i + 1) < fetchItems.size()) {
						String nextToken = (String) fetchItems.get(i + 1);
						item = item + ' ' + nextToken;
						fetchItems.remove(i + 1);
						if (!sDebug) {
							continue;
						}
					}
					throw new ListParseException(STRINGS[6]);
				}
				fetchItems.set(i, item); // place full expression
			}
			if (sDebug) {
				break;
			}
		}

		// Add UID, even if the client didn't ask for it
		List tokenList = new ArrayList();
		if (commandContext.isAuthenticated()) {
			tokenList.add(parseFetchItem(STRINGS[2]));
		}

		// Parse all requested items
		Iterator itemIter = fetchItems.iterator();
		while (itemIter.hasNext()) {
			String item = (String) itemIter.next();
			if (commandContext.isAuthenticated() && item.equalsIgnoreCase(STRINGS[2])) {
				// Already added. Don't re-add
				if (!sDebug) {
					continue;
				}
			}
			tokenList.add(parseFetchItem(item));
			if (sDebug) {
				break;
			}
		}

		Mailbox mailbox = imapSession.getSelectedMailbox();
		MessageList messageList = mailbox.getMessageList();
		OutputStream output = imapSession.getOutputStream();
		PrintWriter writer = imapSession.getWriter();
		Iterator msgIter = messageList.iterator();
		while (msgIter.hasNext()) {
			MessageInfo message = (MessageInfo) msgIter.next();
			long uid = message.uid;
			int i = message.number;
			// Range matching uses the message UID when authenticated and the sequence number
			// otherwise.
			if ((commandContext.isAuthenticated()) ? (rangeList.matches(uid) || sDebug) : (rangeList.matches(i) || sDebug)) {
				boolean addUnreadFlag = false;
				// Each matching message starts its line with STRINGS[11], its sequence number and
				// STRINGS[9].
				writer.write(STRINGS[11] + i + STRINGS[9]);

				MessageContext msgContext = imapSession.fetchPart(mailbox, message);
				boolean firstTime = true;
				Iterator tokenIter = tokenList.iterator();
				while (tokenIter.hasNext()) {
					Token fetchItem = (Token) tokenIter.next();
					// Items are separated by single spaces, and each is written as its label, a
					// space, then its value.
					if (!firstTime) {
						writer.write(' ');
					}
					firstTime = false;

					// Write fetch item label
					writer.write(fetchItem.getName());
					writer.write(' ');
					// Write fetch item value
					try {
						fetchItem.write(msgContext, output, writer);
					} catch (UnsupportedEncodingException e) {
						Log.logErrorAtLevel(31, e);
						writer.write(STRINGS[7]);
					} catch (WriterException e) {
						Log.logErrorAtLevel(31, e);
						writer.write(STRINGS[7]);
					}
					// Set if any item reports isOptional; the message is marked read by its modSeq
					// only after its line is flushed.
					addUnreadFlag |= fetchItem.isOptional();
					if (sDebug) {
						break;
					}
				}
				writer.write(STRINGS[14]);
				writer.flush();
				if (addUnreadFlag) {
					((ImapFolder) imapSession.getSelectedMailbox()).markRead(message.modSeq);
				}
				imapSession.maybeFlush();
				if (sDebug) {
					break;
				}
			}
		}
		imapSession.sendOk(this);
		return true;
	}

	/**
	 * Creates the token for a single fetch item.
	 */
	private Token parseFetchItem(String data) throws Exception {
		// Matching uses the trimmed, upper-cased key, but setName keeps the client's original text
		// as the response label.
		String key = data.trim().toUpperCase();
		Token token = null;
		if (key.equals(STRINGS[15])) {
			token = new HeaderWriter2();
		} else if (key.equals(STRINGS[8])) {
			token = new DateWriter();
		} else if (key.equals(STRINGS[2])) {
			token = new UidWriter();
		} else if (key.equals(STRINGS[13])) {
			token = new PartNameWriter();
		} else if (key.equals(STRINGS[1])) {
			token = new SizeWriter();
		} else if (key.startsWith(STRINGS[3])) {
			token = new TemplateSpec(key);
		} else if (key.startsWith(STRINGS[0]) || key.startsWith(STRINGS[20])) {
			TemplateSpec spec = new TemplateSpec(key);
			spec.setRelative(true);
			token = spec;
		} else if (key.equals(STRINGS[19]) || key.equals(STRINGS[4])) {
			token = new RangeEndWriter();
		}

		// An unknown item raises ListParseException with the original item text appended.
		if (token == null) {
			throw new ListParseException(STRINGS[18] + data);
		}
		token.setName(data);
		return token;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	// obfuscated string literals
		private static String[] STRINGS = new String[] { decodeChars(prepareChars("")), decodeChars(prepareChars("")),
			decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
			decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
			decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
			decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
			decodeChars(prepareChars("")) };
	
		/**
		 * A one-character initializer has its first character XORed with 0x6A before decodeChars
		 * runs.
		 */
		private static char[] prepareChars(String intializer) {
			char[] chars = intializer.toCharArray();
			if (chars.length < 2) {
				chars[0] = (char) (chars[0] ^ 0x6A);
			}
			return chars;
		}
	
		/**
		 * Same in-place scheme as in AppendCommand, but the keys by index mod 5 are 0x68, 0x25,
		 * 0x1B, 0x59 and 0x6A.
		 */
		private static String decodeChars(char[] chars) {
			for (int i = 0, length = chars.length; i < length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 0x68;
						break;
					case 1:
						key = 0x25;
						break;
					case 2:
						key = 0x1B;
						break;
					case 3:
						key = 0x59;
						break;
					default:
						key = 0x6A;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return (new String(chars)).intern();
		}
}
