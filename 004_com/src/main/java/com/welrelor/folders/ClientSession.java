/*
 * Runs one client connection of an IMAP-style line protocol. serve greets the client and reads
 * lines, and processLine splits each line into a tag and a command name. It builds the command
 * through a CommandFactory and executes it with a CommandContextImpl and this session, while the
 * tagged reply helpers prefix each response with the tag of the line being handled. Before each
 * tagged reply, sendReply flushes queued expunge notices and message counts for the selected
 * folder; markDirty and queueExpunge queue these, and push them at once while listening is on.
 * sendResponseLine ends the session: it moves to LOGOUT, writes a closing line and closes the
 * socket.
 */
package com.welrelor.folders;

import com.welrelor.io.support.NewlinePrintWriter;
import com.welrelor.imap.command.Command2;
import com.welrelor.imap.command.CommandFactory;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.RequestContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.LogFacade;
import com.welrelor.util.LogWriter;
import com.welrelor.util.TeeOutputStream;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WriterOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocketFactory;

/**
 * Runnable so that a thread can drive the connection through run, which wraps serve with context
 * cleanup.
 */
public class ClientSession implements ClientSession2, ImapConstants, Runnable {
    private Log logger;
    private Authenticator2 authenticator;
    /**
     * serve and the reply helpers route their writes and state changes through this reference,
     * which starts as this object.
     */
    private ClientSession2 session = this;
    private CommandFactory commandRegistry = new CommandFactory();
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String remoteHost;
    private ConnectionState state;
    /**
     * Holds the user name passed to authenticate, and a fixed fragment until then. It is read
     * through getLastLine for logs, store lookups and the SELECTED-state record in
     * sendResponseLine.
     */
    private String banner;
    private MailStore store;
    /**
     * authenticate sets this through setRemoteHost to getMailboxPath of the user name, and
     * getUserName reads it; remoteHost is a separate field filled in serve.
     */
    private String user = null;
    private String domain = null;
    private String currentLine;
    private ServerContext serverContext;
    /**
     * When true, markDirty and queueExpunge flush updates to the client at once instead of waiting
     * for the next tagged reply.
     */
    private boolean watching;
    /**
     * Time of the last line read, in milliseconds; the package reads it through getLastActivity.
     */
    private long lastActivity;
    private static String serverIdentity;
    /**
     * Holds the concatenation of user path and quota root built in authenticate; each command
     * context receives it as its argument.
     */
    private String folder = null;
    private ImapFolder selectedFolder = null;
    /**
     * Set once sendResponseLine has run, so that serve does not send a second closing line.
     */
    private boolean closed = false;
    /**
     * Tag of the line being handled; every tagged write uses it, including error replies for that
     * same line.
     */
    private String tag;
    /**
     * Loop condition in serve; setSecure(false) stops reading after the current line finishes.
     */
    private boolean secure = true;
    /**
     * Guards expungeSet.
     */
    private Object setLock = new Object();
    /**
     * Guards dirty; reportCounts holds it across the reload and both count lines, so the counts
     * stay consistent with each other.
     */
    private Object stateLock = new Object();
    /**
     * UIDs, as Long, queued for expunge notices; null means nothing is pending. Guarded by
     * setLock.
     */
    SortedSet expungeSet;
    /**
     * Marks that message counts must be resent; guarded by stateLock and cleared by setState,
     * selectFolder and reportCounts.
     */
    boolean dirty;
    /**
     * Counts calls to disconnect between context shutdowns.
     */
    private int commandCount;
    /**
     * Text fragments for replies and log lines, built once at class load and read by fixed index.
     */
    private static String[] strings = {unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars(""))};
    static {
        // Builds the identity sent in the greeting from the product name and the properties
        // string; getSettings is called between the two appends, before the properties string is
        // read.
        StringBuffer stringbuffer = new StringBuffer().append(com.welrelor.freedom.cache.ConfigFlags.getProductName()).append(unmaskString(unmaskChars("")));
        com.welrelor.freedom.files.RuntimeContext.getSettings();
        serverIdentity = stringbuffer.append(com.welrelor.freedom.cache.ConfigFlags.getPropertiesString()).append("").toString();
    }
    /**
     * ImapServer.instance must already be set, because the authenticator is taken from it here;
     * streams are not opened until serve runs.
     */
    public ClientSession(MailStore store, Socket socket1, TypedProperties typedproperties) {
        super();
        logger = new DebugLog();
        this.store = store;
        socket = socket1;
        authenticator = ImapServer.instance.authenticator;
        serverContext = com.welrelor.freedom.files.RuntimeContext.getContext();
    }
    private void openStreams() throws Exception {
        // Reads block for at most the server's command timeout; setState later sets the timeout to
        // 0, meaning none, for states with a nonzero code.
        socket.setSoTimeout((int) ImapServer.instance.commandTimeout);
        inputStream = socket.getInputStream();
        // InputStreamReader without a charset uses the platform default to decode lines.
        setReader(new BufferedReader(new InputStreamReader(inputStream)));
        outputStream = socket.getOutputStream();
        // With log level 32 on, every byte written to the client is also copied to the log.
        if (LogFacade.isEnabled(32)) outputStream = new TeeOutputStream(outputStream, new WriterOutputStream(new LogWriter(AbstractLogger.getInstance(), 32, strings[29]), true));
        // Auto-flush is on, so each println reaches the socket without an explicit flush.
        setWriter(new NewlinePrintWriter(outputStream, true));
    }
    public void startTls() throws Exception {
        // Layers TLS over the open connection with autoClose true, so closing the SSL socket also
        // closes the plain one. The streams are reopened because the old ones read and write
        // unencrypted bytes.
        socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, socket.getInetAddress().toString(), socket.getPort(), true);
        openStreams();
    }
    /**
     * Drives the connection from greeting to close. Each line goes to processLine until it returns
     * false, the input ends, or reading is no longer allowed.
     */
    public void serve() {
        int debug = MessageFlags.debugMode;
        try {
            openStreams();
            remoteHost = socket.getInetAddress().getHostAddress();
            getServerInfo().info(new StringBuffer().append(strings[43]).append(getRemoteHost()).toString());
        } catch (Throwable throwable) {
            LogFacade.logError(30, new StringBuffer().append(strings[44]).append(getRemoteHost()).toString(), throwable);
        }
        try {
            lastActivity = System.currentTimeMillis();
            // Paired with attachSession in the finally block, which runs however the session ends.
            store.detachSession(this);
            session.writeContinuation(new StringBuffer().append(strings[48]).append(serverIdentity).append(" ").append(strings[47]).toString());
            // New connections start NOT_AUTHENTICATED; processLine refuses commands that do not
            // accept that state.
            session.setState(ConnectionState.NOT_AUTHENTICATED);
            session.setLastLine(strings[46]);
            while (isSecure()) {
                String line = reader.readLine();
                // End of input becomes an IOException so that it takes the error path, which sends
                // no closing text for I/O failures.
                if (line == null) throw new IOException(strings[42]);
                // A nonzero debugMode read at entry stops the loop after the first line.
                if (!processLine(line) || debug != 0) break;
            }
            // Skipped when a command has already ended the session through sendResponseLine.
            if (!isClosed()) sendResponseLine(2, null, strings[45]);
        } catch (Throwable throwable1) {
            try {
                try {
                    // Resets the server context before the error is reported; a failure of the
                    // reset is only logged.
                    serverContext.restart();
                } catch (Throwable throwable2) {
                    LogFacade.logError(0, throwable2);
                }
                handleError(throwable1);
                // Non-I/O failures close the session with their message. For I/O failures, only
                // the finally block closes the socket.
                if (!(throwable1 instanceof IOException)) sendResponseLine(2, null, new StringBuffer().append(strings[41]).append(throwable1.getMessage()).toString());
            } catch (Throwable throwable3) {
                LogFacade.logError(30, throwable3);
            }
        } finally {
            store.attachSession(this);
            try {
                socket.close();
            } catch (IOException ioexception) {
            }
        }
    }
    /**
     * Logs a failure that has no command to answer, choosing by root cause. FreedomException is
     * reported to the runtime context, StoreException goes to the warn log and CommandException to
     * the debug log. IllegalArgumentException and IOException log at 31, and anything else at 30.
     * With debugMode nonzero, every later check and the catch-all also run.
     */
    private void handleError(Throwable throwable) {
        int flag = MessageFlags.debugMode;
        Throwable throwable1 = rootCause(throwable);
        if (throwable1 instanceof FreedomException) {
            com.welrelor.freedom.files.RuntimeContext.getContext().reportError(throwable1);
            if (flag == 0) return;
        }
        if (throwable1 instanceof StoreException) {
            addListener((StoreException) throwable1);
            if (flag == 0) return;
        }
        if (throwable1 instanceof CommandException) {
            addFilter((CommandException) throwable1);
            if (flag == 0) return;
        }
        if (throwable1 instanceof IllegalArgumentException) {
            LogFacade.logError(31, throwable1);
            if (flag == 0) return;
        }
        if (throwable1 instanceof IOException) {
            LogFacade.logError(31, throwable1);
            if (flag == 0) return;
        }
        LogFacade.logError(30, 0, throwable1);
    }
    /**
     * Answers a failed command from its root cause and logs it. FreedomException, StoreException,
     * CommandException, SocketException and the catch-all send a tagged NO for the command, while
     * ResponseException, IllegalArgumentException and CodedException write a line of their own.
     * With debugMode 0 only the first match acts.
     */
    private boolean handleCommandError(CommandContext commandcontext, Throwable throwable) {
        int flag = MessageFlags.debugMode;
        do {
            Command2 command = commandcontext.getCommand();
            Throwable throwable1 = rootCause(throwable);
            if (throwable1 instanceof FreedomException) {
                com.welrelor.freedom.files.RuntimeContext.getContext().reportError(throwable1);
                sendNo(command, throwable1.getMessage());
                if (flag == 0) break;
            }
            if (throwable1 instanceof ResponseException) {
                LogFacade.logError(31, throwable1);
                // The exception message is written as the reply text, unchanged.
                writeLine(throwable1.getMessage());
                if (flag == 0) break;
            }
            if (throwable1 instanceof StoreException) {
                addListener((StoreException) throwable1);
                sendNo(command, strings[32]);
                if (flag == 0) break;
            }
            if (throwable1 instanceof CommandException) {
                addFilter((CommandException) throwable1);
                sendNo(command, strings[31]);
                if (flag == 0) break;
            }
            if (throwable1 instanceof IllegalArgumentException) {
                LogFacade.logError(31, throwable1);
                // Echoes the failing command line after the message so that the client sees what
                // was rejected.
                writeLine(new StringBuffer().append(strings[34]).append(throwable1.getMessage()).append(strings[35]).append(commandcontext.getCommandLine()).append("").toString());
                if (flag == 0) break;
            }
            if (throwable1 instanceof SocketException) {
                sendNo(command, new StringBuffer().append(strings[33]).append(throwable1.getMessage()).toString());
                if (flag == 0) break;
            }
            if (throwable1 instanceof CodedException) {
                String s = throwable1.getMessage();
                LogFacade.log(-1, s);
                // CR and LF are removed so that a multi-line message still goes out as one reply
                // line.
                writeLine(TextUtils.replace(TextUtils.replace(s, "\r", ""), "\n", ""));
                if (flag == 0) break;
            }
            LogFacade.logError(30, 0, throwable1);
            sendNo(command, new StringBuffer().append(strings[30]).append(throwable1.getMessage()).toString());
            break;
        } while (true);
        // Always true, so a failed command never ends the read loop in serve.
        return true;
    }
    /**
     * Follows ErrorSource wrappers down to the innermost throwable; with debugMode nonzero, only
     * one level is unwrapped.
     */
    private Throwable rootCause(Throwable throwable) {
        int flag = MessageFlags.debugMode;
        do {
            Throwable throwable1 = unwrap(throwable);
            // The walk stops when unwrap returns the same object, which happens at the first
            // throwable that is not an ErrorSource.
            if (throwable1 == throwable) break;
            throwable = throwable1;
        } while (flag == 0);
        return throwable;
    }
    private Throwable unwrap(Throwable throwable) {
        if (throwable instanceof ErrorSource) return ((ErrorSource) throwable).getThrowable();
        else return throwable;
    }
    /**
     * Ends the session: records the selected folder if there is one, moves to LOGOUT, deselects,
     * writes a closing line chosen by i and closes the socket. An i of 0 writes a fixed line and
     * then a completion reply for command2, an i of 2 writes s after a fixed prefix, and any other
     * i throws and is only logged.
     */
    public void sendResponseLine(int i, Command2 command2, String s) {
        int flag = MessageFlags.debugMode;
        // Must run before the state change and the deselect below, because they clear what it
        // records.
        if (session.getState() == ConnectionState.SELECTED) getStore().setSelectedFolder(session.getLastLine(), getSelectedFolder());
        try {
            // setState and the deselect drop queued counts and expunges, so the completion reply
            // in case 0 carries no pending updates.
            setState(ConnectionState.LOGOUT);
            selectFolder(null);
            switch (i) {
                case 0: // '\0'
                    writeContinuation(strings[17]);
                    processCommand(command2);
                    // With debugMode nonzero the cases fall through and end at the throw.
                    if (flag == 0) break;
                    // falls through
                case 2: // '\002'
                    writeContinuation(new StringBuffer().append(strings[18]).append(s).toString());
                    if (flag == 0) break;
                    // falls through
                default:
                    // An unknown code reaches the catch below and is logged with the remote host;
                    // the socket is still closed.
                    throw new Exception(new StringBuffer().append(strings[16]).append(i).toString());
            }
            session.getWriter().flush();
        } catch (Throwable throwable) {
            LogFacade.logError((throwable instanceof IOException) ? 31 : 30, new StringBuffer().append(strings[14]).append(getRemoteHost()).toString(), throwable);
        } finally {
            // Set even when writing failed, so serve skips its own closing line.
            closed = true;
            try {
                socket.close();
            } catch (Throwable throwable2) {
                LogFacade.logError(31, throwable2);
            }
        }
        // Logged after the socket is closed, with the user name and the remote host.
        LogFacade.log(30, new StringBuffer().append(strings[13]).append(getLastLine()).append(strings[15]).append(getRemoteHost()).append("").toString());
    }
    /**
     * Handles one client line and returns whether serve should keep reading. Malformed lines and
     * unknown or disallowed commands are answered and yield true, so apart from a null line only
     * the command's own execute result can return false.
     */
    private boolean processLine(String line) throws Exception {
        int flag = MessageFlags.debugMode;
        if (LogFacade.isEnabled(32)) {
            // lines containing the masked keyword are logged without their last argument
            do {
                if (line.toLowerCase().indexOf(strings[0]) == -1) {
                    LogFacade.log(32, new StringBuffer().append(strings[4]).append(line).toString());
                    if (flag == 0) break;
                }
                LogFacade.log(32, new StringBuffer().append(strings[4]).append(line.substring(0, line.lastIndexOf(' '))).append(strings[6]).toString());
                break;
            } while (true);
        }
        // Recorded before parsing, so even rejected lines count as activity.
        lastActivity = System.currentTimeMillis();
        currentLine = line;
        if (currentLine == null) return false;
        // Splits on spaces after trimming, so "a1 NOOP" yields tag "a1" and name "NOOP", and the
        // tokenizer is left at the command's arguments.
        StringTokenizer stringtokenizer = new StringTokenizer(currentLine.trim(), " ");
        int i = stringtokenizer.countTokens();
        if (i == 0) return true;
        // Stored before the checks below, so even a rejected line's reply carries its own tag.
        tag = stringtokenizer.nextToken();
        // Tags longer than 10 characters are refused: "a1" passes, but an 11-character tag does
        // not.
        if (tag.length() > 10) {
            writeLine(strings[2]);
            return true;
        }
        // A line holding only a tag has no command to run.
        if (i <= 1) {
            writeLine(strings[3]);
            return true;
        }
        String commandName = stringtokenizer.nextToken();
        // Command names longer than 13 characters are refused before the factory lookup.
        if (commandName.length() > 13) {
            writeLine(strings[5]);
            return true;
        }
        Command2 command;
        try {
            // Any failure to build the command is answered as an unknown name, and reading goes
            // on.
            command = parseCommand(commandName);
        } catch (Exception exception) {
            LogFacade.logError(31, exception);
            writeLine(new StringBuffer().append(strings[1]).append(commandName).toString());
            return true;
        }
        // The context carries the remaining tokens, the selected folder, the raw line, the tag and
        // the value from getLastTag.
        CommandContextImpl commandcontextimpl = new CommandContextImpl(this, command);
        commandcontextimpl.setTokenizer(stringtokenizer);
        commandcontextimpl.setAuthenticated(false);
        commandcontextimpl.setFolder(getSelectedFolder());
        commandcontextimpl.setCommandLine(currentLine);
        commandcontextimpl.setTag(tag);
        commandcontextimpl.setArgument(getLastTag());
        // Each command decides which connection states it accepts; a refusal leaves the state
        // unchanged.
        if (!command.accepts(state)) {
            writeLine(new StringBuffer().append(commandName).append(strings[7]).toString());
            return true;
        }
        try {
            // The server context is switched to state 2 around execution and shut down after a
            // normal return; on failure it is restarted instead.
            serverContext.setState(2);
            boolean keepReading = command.execute(commandcontextimpl, this);
            serverContext.shutdown();
            return keepReading;
        } catch (Throwable throwable) {
            try {
                serverContext.restart();
            } catch (Throwable throwable1) {
                LogFacade.logError(0, throwable1);
            }
            // Every failure is turned into a reply, and the loop continues.
            return handleCommandError(commandcontextimpl, throwable);
        }
    }
    public Command2 parseCommand(String s) throws Exception {
        return commandRegistry.create(s);
    }
    /**
     * Writes the text followed by the same fixed suffix as the state refusal in processLine, as a
     * tagged line.
     */
    private void sendFailure(String s) {
        writeLine(new StringBuffer().append(s).append(strings[7]).toString());
    }
    public void processCommand(Command2 command) {
        // Completion reply made of a fixed prefix, the command's text and a fixed suffix; it goes
        // through sendReply so that pending updates are sent first.
        sendReply(command, new StringBuffer().append(strings[11]).append(command.getText()).append(strings[10]).toString());
    }
    public void sendOk(Command2 command, String message) {
        // Like processCommand, but with the message and a space placed before the command text.
        sendReply(command, new StringBuffer().append(strings[11]).append(message).append(" ").append(command.getText()).append(strings[10]).toString());
    }
    public void sendOkWithCode(Command2 command, String code, String message) {
        // An empty code is omitted; otherwise it is followed by one space. With code "X", text "T"
        // and message "m", the reply is the prefix followed by "X T m".
        sendReply(command, new StringBuffer().append(strings[11]).append(code.length() <= 0 ? "" : new StringBuffer().append(code).append(" ").toString()).append(command.getText()).append(" ").append(message).toString());
    }
    public void sendError(Command2 command) {
        // Failure reply with the same prefix as sendNo and a fixed suffix in place of a message.
        sendReply(command, new StringBuffer().append(strings[24]).append(command.getText()).append(strings[28]).toString());
    }
    public void sendNo(Command2 command, String message) {
        // Failure reply made of a fixed prefix, the command text, a fixed separator and then the
        // message.
        sendReply(command, new StringBuffer().append(strings[24]).append(command.getText()).append(strings[23]).append(message).toString());
    }
    public void sendNoWithCode(Command2 command, String code, String message) {
        // Handles the code as sendOkWithCode does.
        sendReply(command, new StringBuffer().append(strings[24]).append(code.length() <= 0 ? "" : new StringBuffer().append(code).append(" ").toString()).append(command.getText()).append(strings[23]).append(message).toString());
    }
    public void writeLine(String line) {
        // Prefixes a fixed fragment and writes the line with the current tag.
        writeTagged(new StringBuffer().append(strings[9]).append(line).toString());
    }
    public void writeUntagged(String line) {
        // Appends a fixed fragment and still goes through writeLine, so this line also carries the
        // current tag.
        writeLine(new StringBuffer().append(line).append(strings[8]).toString());
    }
    /**
     * Flushes queued updates before the reply so that they reach the client ahead of it; a flush
     * failure is logged and the reply is still sent.
     */
    private void sendReply(Command2 command, String s) {
        try {
            flushUpdates(command);
        } catch (Throwable throwable) {
            handleError(throwable);
        }
        session.getWriter().println(new StringBuffer().append(tag).append(" ").append(s).toString());
    }
    public void writeTagged(String line) {
        // Writes the tag, a space and the line; relies on processLine having set the tag.
        session.getWriter().println(new StringBuffer().append(tag).append(" ").append(line).toString());
    }
    public void writeContinuation(String message) {
        // The only writer that uses no tag; the greeting, the closing text and the update notices
        // go out through it.
        session.getWriter().println(new StringBuffer().append(strings[12]).append(message).toString());
    }
    public void addListener(StoreException storeexception) {
        // Logs a store failure as a warning with the user, remote host, raw line and message.
        getServerInfo().warn(new StringBuffer().append(strings[25]).append(session.getLastLine()).append(strings[22]).append(getRemoteHost()).append(strings[21]).append(currentLine).append(strings[26]).append(storeexception.getMessage()).toString());
    }
    public void addFilter(CommandException commandexception) {
        // Logs a command failure at debug level with the same details as addListener.
        getLog().debug(new StringBuffer().append(strings[19]).append(session.getLastLine()).append(strings[22]).append(getRemoteHost()).append(strings[21]).append(currentLine).append(strings[20]).append(commandexception.getMessage()).toString());
    }
    public OutputStream getOutputStream() {
        return outputStream;
    }
    /**
     * Marks the counts stale and drops the selected folder's cached message list, so the next
     * flush reloads it; while watching, the flush happens now.
     */
    void markDirty() {
        synchronized (stateLock) {
            dirty = true;
        }
        ImapFolder imapfolder = (ImapFolder) getSelectedFolder();
        if (imapfolder != null) imapfolder.clearMessageList();
        if (watching) try {
            flushUpdates(null);
        } catch (Throwable throwable) {
            handleError(throwable);
        }
    }
    /**
     * Queues UIDs for expunge notices and marks the counts stale. While watching, they are sent
     * now; otherwise they go out with the next tagged reply.
     */
    void queueExpunge(SortedSet sortedset) {
        synchronized (stateLock) {
            dirty = true;
        }
        synchronized (setLock) {
            if (expungeSet == null) {
                // The caller's set itself becomes the pending set, so later merges add into that
                // same object.
                expungeSet = sortedset;
                if (MessageFlags.debugMode != 0) expungeSet.addAll(sortedset);
            } else {
                expungeSet.addAll(sortedset);
            }
        }
        ImapFolder imapfolder = (ImapFolder) getSelectedFolder();
        if (watching) try {
            flushUpdates(null);
        } catch (Throwable throwable) {
            handleError(throwable);
        }
    }
    private void clearExpunge() {
        synchronized (setLock) {
            expungeSet = null;
        }
    }
    /**
     * Sends the message count and recent count for the selected folder once after a change. A
     * failure before dirty is cleared leaves it set, so the next flush tries again.
     */
    private void reportCounts() throws Exception {
        synchronized (stateLock) {
            if (!dirty) return;
            selectedFolder.loadMessageList();
            int i = selectedFolder.getMessageCount();
            // The message count comes first and the recent count second, each as an untagged
            // continuation line.
            session.writeContinuation(new StringBuffer().append("").append(i).append(strings[36]).toString());
            int j = selectedFolder.getRecentCount();
            session.writeContinuation(new StringBuffer().append("").append(j).append(strings[37]).toString());
            dirty = false;
        }
    }
    /**
     * Writes one notice for each queued UID still found in the selected folder, in ascending UID
     * order. Afterwards it empties the queue, including the UIDs that were not found.
     */
    private void sendExpunges() throws Exception {
        int flag = MessageFlags.debugMode;
        synchronized (setLock) {
            if (expungeSet != null) {
                // i counts the notices already written and is subtracted from each position, so
                // UIDs at positions 3 and 5 produce 3 and then 4.
                int i = 0;
                Iterator iterator = expungeSet.iterator();
                do {
                    if (!iterator.hasNext()) break;
                    Long long1 = (Long) iterator.next();
                    // -1 means the UID is not in the loaded list, and no notice is sent for it.
                    int j = selectedFolder.getIndexOfUid(long1.longValue());
                    if (j != -1) {
                        // each expunge shifts the following sequence numbers down by one
                        session.writeContinuation(new StringBuffer().append(Integer.toString(j - i)).append(strings[27]).toString());
                        i++;
                    }
                } while (flag == 0);
            }
            expungeSet = null;
        }
    }
    /**
     * Runs only while a folder is selected in SELECTED state. Expunges go first because
     * reportCounts reloads the message list, so the UID lookups use the list as it was before the
     * reload.
     */
    private void flushUpdates(Command2 command) throws Exception {
        if (getSelectedFolder() != null && getState() == ConnectionState.SELECTED) {
            // A null command means an unsolicited flush from markDirty or queueExpunge. For a
            // command, expunges are sent only when isRecordable is true, while the counts always
            // are.
            if (command == null || command.isRecordable()) sendExpunges();
            reportCounts();
        }
    }
    public ConnectionState getState() {
        return state;
    }
    /**
     * Any state change discards stale counts and queued expunges.
     */
    public void setState(ConnectionState connectionstate) throws Exception {
        state = connectionstate;
        // A nonzero state code removes the read timeout set in openStreams.
        if (connectionstate.getCode() != 0) socket.setSoTimeout(0);
        synchronized (stateLock) {
            dirty = false;
        }
        clearExpunge();
    }
    public BufferedReader getReader() {
        return reader;
    }
    public void setReader(BufferedReader bufferedreader) {
        reader = bufferedreader;
    }
    public PrintWriter getWriter() {
        return writer;
    }
    public void setWriter(PrintWriter printwriter) {
        writer = printwriter;
    }
    public String getRemoteHost() {
        return remoteHost;
    }
    public Log getStatus() {
        return getServerInfo();
    }
    public Log getLog() {
        return logger;
    }
    public Authenticator2 getAuthenticator() {
        return authenticator;
    }
    public MailStore getStore() {
        return store;
    }
    public String getUserName() {
        return user;
    }
    /**
     * Despite its name, sets the value that getUserName returns; authenticate stores the mailbox
     * path through it.
     */
    public void setRemoteHost(String s) {
        user = s;
    }
    public String getCurrentMailbox() {
        return domain;
    }
    public void setCurrentMailbox(String s) {
        domain = s;
    }
    public String getLastTag() {
        return folder;
    }
    public void setLastTag(String s) {
        folder = s;
    }
    public MailFolder getSelectedFolder() {
        return selectedFolder;
    }
    /**
     * Switching folders discards the queued updates and calls open on the folder being left;
     * reselecting the same folder keeps them. mailfolder must be an ImapFolder or null, because it
     * is cast.
     */
    public void selectFolder(MailFolder mailfolder) throws Exception {
        if (mailfolder != selectedFolder) {
            clearExpunge();
            synchronized (stateLock) {
                dirty = false;
            }
            if (selectedFolder != null) selectedFolder.open();
        }
        selectedFolder = (ImapFolder) mailfolder;
    }
    public boolean isClosed() {
        return closed;
    }
    public String getLastLine() {
        return banner;
    }
    public void setLastLine(String s) {
        banner = s;
    }
    public void setSecure(boolean flag) {
        secure = flag;
    }
    public boolean isSecure() {
        return secure;
    }
    /**
     * Thread entry point: after serve, clears the request context and shuts down the server
     * context, restarting it if the shutdown fails.
     */
    public void run() {
        try {
            serve();
        } catch (Throwable throwable) {
            LogFacade.logError(0, throwable);
        } finally {
            RequestContext.clearContext();
            try {
                serverContext.shutdown();
            } catch (Throwable throwable4) {
                LogFacade.logError(0, throwable4);
                try {
                    serverContext.restart();
                } catch (Throwable throwable3) {
                    LogFacade.logError(0, throwable3);
                }
            }
        }
    }
    public Log getServerInfo() {
        return Log.INSTANCE;
    }
    /**
     * True only when a folder is selected and its id equals l.
     */
    public boolean isCurrentMailbox(long l) {
        ImapFolder imapfolder = (ImapFolder) getSelectedFolder();
        return imapfolder != null && imapfolder.getFolderId() == l;
    }
    /**
     * Turns immediate update flushing on or off; turning it on shuts the server context down, and
     * turning it off sets it to state 2.
     */
    public void setListening(boolean flag) throws Exception {
        watching = flag;
        if (flag) {
            serverContext.shutdown();
            if (MessageFlags.debugMode == 0) return;
        }
        serverContext.setState(2);
    }
    long getLastActivity() {
        return lastActivity;
    }
    public InputStream getInputStream() {
        return inputStream;
    }
    /**
     * Records a login for user name s and sets the request context from that user's key in the
     * server config. It then moves to AUTHENTICATED and derives the mailbox path, the quota root
     * and their concatenation, in that order, because each step reads the one before.
     */
    public void authenticate(String s) throws Exception {
        int flag = MessageFlags.debugMode;
        String host = getRemoteHost();
        LogFacade.log(30, new StringBuffer().append(strings[38]).append(s).append(strings[39]).append(host).append("").toString());
        setLastLine(s);
        RequestContext.setContext(serverContext.getServerConfig().findByName(banner).getUserKey(), strings[40], host);
        setState(ConnectionState.AUTHENTICATED);
        setRemoteHost(getStore().getMailboxPath(getLastLine()));
        setCurrentMailbox(getStore().getQuotaRoot(getUserName()));
        setLastTag(new StringBuffer().append(getUserName()).append(getCurrentMailbox()).toString());
        if (AbstractLogger.level != 0) {
            flag++;
            MessageFlags.debugMode = flag;
        }
    }
    /**
     * Counts calls and shuts the server context down on every 11th, then starts counting again:
     * calls 1 to 10 do nothing, and call 11 shuts down.
     */
    public void disconnect() throws Exception {
        if (++commandCount > 10) {
            commandCount = 0;
            serverContext.shutdown();
        }
    }
    /**
     * Turns the literal into a char array for unmaskString; a one-character literal also has its
     * character XORed with 0x5a first.
     */
    private static char[] unmaskChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length < 2) ac[0] ^= 0x5a;
        return ac;
    }
    // XOR-decodes a literal with a key that repeats every five characters
    private static String unmaskString(char ac[]) {
        // The key depends only on the position: index 7 gives 7 % 5 = 2 and uses 109, and indexes
        // 3 and 4 both use 90.
        for (int i = 0; i < ac.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 90;
                    break;
            }
            ac[i] ^= key;
        }
        // Interned, so equal decoded strings share one instance.
        return new String(ac).intern();
    }
}
