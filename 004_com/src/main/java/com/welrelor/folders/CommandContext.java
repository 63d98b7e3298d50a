/*
 * Exposes the state of one command run: its Command2, tag, argument and full line, a tokenizer
 * with its token count, the owning ClientSession, login status and the folder in use.
 */
package com.welrelor.folders;

import com.welrelor.imap.command.Command2;

import java.util.StringTokenizer;

/**
 * CommandContext. State of one command being executed.
 */
public interface CommandContext {
    Command2 getCommand();

    void setCommand(Command2 c);

    StringTokenizer getTokenizer();

    int getTokenCount();

    ClientSession getHandler();

    boolean isAuthenticated();

    MailFolder getFolder();

    String getCommandLine();

    String getTag();

    String getArgument();
}
