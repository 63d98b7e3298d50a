/*
 * Mutable holder behind CommandContext, filled in step by step. The constructor fixes the session
 * and command, and the other values arrive later through setters. Until they are set, the object
 * fields read as null and authenticated reads as false.
 */
package com.welrelor.folders;

import com.welrelor.imap.command.Command2;

import java.util.StringTokenizer;

/**
 * CommandContextImpl
 */
public class CommandContextImpl implements CommandContext {
    private ClientSession handler;
    private Command2 command;

    private boolean authenticated;

    private MailFolder folder;

    private String commandLine;

    private String tag;

    private String argument;

    private StringTokenizer tokenizer;

    /**
     * Only handler and command are set here; tag, argument, line, folder and tokenizer stay null
     * until their setters run.
     */
    public CommandContextImpl(ClientSession handler, Command2 command) {
        this.handler = handler;
        this.command = command;
    }

    public Command2 getCommand() {
        return command;
    }

    public void setCommand(Command2 command) {
        this.command = command;
    }

    public ClientSession getHandler() {
        return handler;
    }

    public void setTokenizer(StringTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public StringTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * countTokens counts only the tokens not yet consumed, so the value drops as the tokenizer
     * advances; setTokenizer must be called first or this throws NullPointerException.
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

    public void setFolder(MailFolder folder) {
        this.folder = folder;
    }

    public MailFolder getFolder() {
        return folder;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public String getCommandLine() {
        return commandLine;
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
}
