/*
 * Declares the contract for one connected IMAP client: parseCommand turns a text line into a
 * Command2, processCommand runs it, and the send and write methods answer the client. The session
 * also carries per-connection state that commands read and change. This state includes the
 * ConnectionState, the selected MailFolder and current mailbox, the last tag and line, the secure
 * flag, and both the raw streams and the reader and writer. Several calls that change state, among
 * them setState, selectFolder, disconnect and authenticate, may throw a checked Exception.
 */
package com.welrelor.folders;

import com.welrelor.imap.command.Command2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * ClientSession2. One connected IMAP client.
 */
public interface ClientSession2 {
    void processCommand(Command2 command);

    void sendOk(Command2 command, String message);

    void sendOkWithCode(Command2 command, String code, String message);

    void sendError(Command2 command);

    void sendNo(Command2 command, String message);

    void sendNoWithCode(Command2 command, String code, String message);

    void writeLine(String line);

    void writeContinuation(String message);

    void writeTagged(String line);

    void writeUntagged(String line);

    ConnectionState getState();

    void setState(ConnectionState state) throws Exception;

    BufferedReader getReader();

    PrintWriter getWriter();

    void setSecure(boolean secure);

    boolean isSecure();

    String getRemoteHost();

    String getUserName();

    Log getLog();

    Authenticator2 getAuthenticator();

    OutputStream getOutputStream();

    InputStream getInputStream();

    MailStore getStore();

    void setRemoteHost(String hostName);

    String getCurrentMailbox();

    void setCurrentMailbox(String m);

    String getLastTag();

    void setLastTag(String lastTag);

    MailFolder getSelectedFolder();

    void selectFolder(MailFolder f) throws Exception;

    boolean isClosed();

    String getLastLine();

    void setLastLine(String lastLine);

    Command2 parseCommand(String text) throws Exception;

    void sendResponseLine(int commandState, Command2 command, String status);

    void disconnect() throws Exception;

    void setListening(boolean listening) throws Exception;

    void addListener(StoreException listener);

    void addFilter(CommandException f);

    void authenticate(String token) throws Exception;
}
