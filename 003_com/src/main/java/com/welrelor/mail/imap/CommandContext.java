/*
 * Lists what a command handler can read while it runs: the command and its tokenizer, the owning
 * session, login state, mailbox, and the parsed tag, argument and identifier.
 */
package com.welrelor.mail.imap;

import com.welrelor.mail.command.Command;

import java.util.StringTokenizer;

public interface CommandContext {
	public abstract Command getCommand();
	public abstract void setCommand(Command cmd);
	public abstract StringTokenizer getTokenizer();
	public abstract int getTokenCount();
	public abstract MailSession getHandler();
	public abstract boolean isAuthenticated();
	public abstract Mailbox getMailbox();
	public abstract String getTag();
	public abstract String getArgument();
	public abstract String getIdentifier();
}
