/*
 * Contract for a command the session can run: accepts checks the connection state and execute does
 * the work.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.ConnectionState;

public interface Command2 {
	boolean isRecordable();
	String getText();
	boolean accepts(ConnectionState state);
	boolean execute(CommandContext ctxt, ClientSession2 session) throws Exception;
}
