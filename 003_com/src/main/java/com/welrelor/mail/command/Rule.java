/*
 * Shared base for commands. It holds the command name and the ordered parser list that ListRule
 * runs, and it builds usage text from both. It also offers helpers for logging, mailbox lookup and
 * quote handling. accepts admits every state unless a subclass narrows it, and isRepeatable
 * defaults to true.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.Assertions;
import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapConstants;
import com.welrelor.mail.imap.ImapResult;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Logger;
import com.welrelor.mail.imap.Mailbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

abstract class Rule implements Command, ImapConstants {
	protected String name;
	/**
	 * Live list: subclasses add parsers to it in their constructors. setItems replaces it
	 * outright, dropping any parsers added before.
	 */
	private List items;
	private static String[] messages = {
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars("")), 
		decodeChars(prepareChars(""))}; 

	public Rule() {
		items = new ArrayList();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected List getItems() {
		return items;
	}

	protected String describe() {
		boolean cond = FetchCommand2.DISABLED;
		// Usage text is a fixed prefix, then the name, then each parser's name after a space. A
		// rule named N with parsers a and b gives the prefix followed by "N a b".
		StringBuffer sb = new StringBuffer(messages[3]);
		sb.append(getName());
		for (Iterator i = getItems().iterator(); i.hasNext();) {
			sb.append(" ");
			sb.append(((Parser2) i.next()).getName());
			if (!cond)
				continue;
			break;
		}
		return sb.toString();
	}

	public abstract boolean execute(CommandContext context, ImapSession session) throws Exception;

	public boolean accepts(ImapResult result) {
		return true;
	}

	protected void log(CommandContext context, ImapSession session) {
		logger().info(context.getCommand() + messages[4] + session.getRemoteHost());
	}

	/**
	 * In the BAD state, when the requested name equals the selected folder, the already selected
	 * mailbox is returned instead of asking the listener to open the folder.
	 */
	protected Mailbox lookup(ImapSession session, String mailboxName, String userName) throws Exception {
		if (session.getState() == ImapResult.BAD
				&& session.getSelectedFolder().equals(mailboxName))
			return session.getSelectedMailbox();
		return session.getListener().openFolder(session.getUserName(), mailboxName);
	}

	/**
	 * Works like QuotedTokenParser.parse, but it joins the tokens of a quoted argument with no
	 * space and throws RuntimeException. For example, '"My' and 'Folder"' give 'MyFolder'.
	 */
	public static String nextQuotedToken(StringTokenizer t) {
		boolean cond = FetchCommand2.DISABLED;
		if (!t.hasMoreTokens())
			throw new RuntimeException(messages[1]);
		String string = t.nextToken();
		Assertions.check(string.length() > 0);
		StringBuffer sb = new StringBuffer(string);
		if (sb.charAt(0) == '"') {
			while (true) {
				if (sb.length() != 1 && sb.charAt(sb.length() - 1) == '"') {
					sb.deleteCharAt(0);
					sb.deleteCharAt(sb.length() - 1);
					break;
				}
				if (t.hasMoreTokens()) {
					sb.append(t.nextToken());
					if (!cond)
						continue;
				}
				throw new RuntimeException(messages[0]);
			}
		}
		return sb.toString();
	}

	public String stripQuotes(String name) {
		// Empty input is returned as is.
		if (name.length() == 0)
			return name;
		if (name.startsWith("")) {
			if (name.endsWith("")) {
				if (name.length() == 2) {
					return new String();
				} else
					return name.substring(1, name.length() - 1);
			}
			logger().warn(messages[2]);
			return null;
		} else
			return name;
	}

	/**
	 * Every rule logs through the one shared Logger instance.
	 */
	public Logger logger() {
		return Logger.INSTANCE;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public boolean isRepeatable() {
		return true;
	}

	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '\\';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 'v';
				break;
			case 1:
				chars[i] ^= 'k';
				break;
			case 2:
				chars[i] ^= 'B';
				break;
			case 3:
				chars[i] ^= 'L';
				break;
			default:
				chars[i] ^= '\\';
				break;
			}
		}
		return new String(chars).intern();
	}
}
