/*
 * Holds the values behind CommandContext in plain fields. Only the session and the command come
 * from the constructor; the tokenizer, mailbox and strings start null and the login flag starts
 * false until their setters run.
 */
package com.welrelor.mail.imap;

import com.welrelor.mail.command.Command;

import java.util.StringTokenizer;

public class CommandContextImpl implements CommandContext {
	private Command command;
	private StringTokenizer tokenizer;
	private MailSession handler;
	private boolean authenticated;
	private Mailbox mailbox;
	private String tag;
	private String argument;
	private String identifier;
	
	public CommandContextImpl(MailSession handler, Command command) {
		this.handler = handler;
		this.command = command;
	}

	public Command getCommand() {
		return command;
	}
	
	/**
	 * Lets a handler swap in another command object while keeping the same session and parsed
	 * values.
	 */
	public void setCommand(Command command) {
		this.command = command;
	}
	
	public MailSession getHandler() {
		return handler;
	}

	public void setTokenizer(StringTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}
	
	public StringTokenizer getTokenizer() {
		return tokenizer;
	}
	
	/**
	 * Counts the tokens the tokenizer has not yet handed out, so the number drops as a handler
	 * reads tokens; setTokenizer must run first or this throws a NullPointerException.
	 */
	public int getTokenCount() {
		return tokenizer.countTokens();
	}
	
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	public void setMailbox(Mailbox mailbox) {
		this.mailbox = mailbox;
	}
	
	public Mailbox getMailbox() {
		return mailbox;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}
	
	public String getArgument() {
		return argument;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}
}
