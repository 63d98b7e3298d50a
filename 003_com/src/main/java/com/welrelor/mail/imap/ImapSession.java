package com.welrelor.mail.imap;

import com.welrelor.mail.command.Command;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public interface ImapSession extends MessageFetcher
{
	// Responding
	public abstract void sendOk(Command command);
	public abstract void sendOk(Command command, String desc);
	public abstract void sendOk(Command command, String desc1, String desc2);
	public abstract void sendBad(Command command);
	public abstract void sendBad(Command command, String desc);
	public abstract void sendBad(Command command, String desc1, String desc2);
	public abstract void sendUntagged(String str);
	public abstract void sendNotice(String str);
	public abstract void sendTaggedLine(String str);
	public abstract void sendUntaggedLine(String str);
	public abstract void sendResult(int result, Command command, String desc);
	public abstract void maybeFlush()
			throws Exception;

	// State
	public abstract ImapResult getState();
	public abstract void setState(ImapResult state)
			throws Exception;
	public abstract String getSelectedFolder();
	public abstract void setSelectedFolder(String mailbox);
	public abstract Mailbox getSelectedMailbox();
	public abstract void setSelectedMailbox(Mailbox mailbox)
			throws Exception;
	public abstract void setIdle(boolean flag)
			throws Exception;
	public abstract void setReady(boolean flag);
	public abstract boolean isReady();
	public abstract boolean isDisconnected();
	
	// I/O
	public abstract InputStream getInputStream();
	public abstract OutputStream getOutputStream();
	public abstract BufferedReader getReader();
	public abstract PrintWriter getWriter();
	
	// Session info
	public abstract String getUserName();
	public abstract void setUserName(String userName);
	public abstract String getPassword();
	public abstract void setPassword(String password);
	public abstract String getRemoteHost();
	public abstract MailStore getListener();
	public abstract MailboxStore getConfig();
	public abstract String getServerName();
	public abstract void setServerName(String server);
    	
	// Utils
	public abstract void logProtocolError(FolderNotFoundException e);
	public abstract Logger getResponseLogger();
	public abstract Command parseCommand(String line)
			throws Exception;
	public abstract void connectServer(String userName)
			throws Exception;
	public abstract void reportFailure(ImapOperationException e);
}
