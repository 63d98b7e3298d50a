package com.welrelor.mail.imap;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.mail.delivery.io.CrlfPrintWriter;
import com.welrelor.mail.command.Command;
import com.welrelor.mail.command.CommandFactory;
import com.welrelor.mail.command.FetchCommand;
import com.welrelor.mail.format.MessageContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.Log;
import com.welrelor.util.LogWriter;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TeeOutputStream;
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
 * Provides a live imap server session
 */
public class MailSession implements ImapSession, ImapConstants, Runnable
{

    private Logger responseLogger;
    private MailboxStore config;
    private ImapSession session;

    private CommandFactory commandParser;

    private Socket socket;
    private BufferedReader reader;
    private CrlfPrintWriter writer;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String remoteHost;

    /**
     * Mailbox state for current command
     *
     */
    private ImapResult state;

    /**
     * The name of the server
     *
     */
    private String serverName;

    /**
     * The listener for this session
     *
     */
    private MailStore listener;

    /**
     * The user name for this session
     *
     */
    private String userName = null;

    /**
     * Password for this session.
     */
    private String password = null;

    private String currentLine;
    private ServerContext connectionLock;

    boolean idling;
    private long lastActivity;
    private long lastRead;

    /**
     * The selected mailbox name
     */
    private String selectedFolder = null;

    /**
     * The mailbox that is currently open. (if any)
     *
     */
    private ImapFolder selectedMailbox = null;
    private boolean disconnected = false;
    private String tag;
    private boolean ready = true;

    /**
     * Guards deletedUids
     */
    Object uidLock = new Object();
    private Object flagLock = new Object();

    /**
     * UIDs of expunged messages not yet reported to the client
     */
    SortedSet deletedUids;
    boolean pendingUpdate;

    private int commandCount;

    /**
     * Guards ownerThread, the thread that currently owns this session
     */
    private final Object threadLock = new Object();
    private Thread ownerThread;

    /**
     * The message context opened by {@link #fetchPart}. The
     * {@link #closeCommand} method will close any existing MessageContexts.
     */
    private MessageContext command;

    /**
     * Creates a new session
     *
     * @param listener the mailbox store listener associated with this server
     * session
     * @param socket the socket for this session
     * @param config configuration properties; not used
     *
     */
    public MailSession(MailStore listener, Socket socket, TypedProperties config)
    {

        session = this;
        commandParser = new CommandFactory();
        responseLogger = new ConsoleLogger();

        this.listener = listener;
        this.socket = socket;
        this.config = ImapServer.instance.authenticator;
        connectionLock = RuntimeState.getService();
    }

    /**
     * Sets up local input and output streams for this session.
     */
    private void setUpStreams() throws Exception
    {
        socket.setSoTimeout((int) ImapServer.instance.timeoutMillis);
        inputStream = socket.getInputStream();
        setReader(new BufferedReader(new InputStreamReader(inputStream)));
        outputStream = socket.getOutputStream();

        // Tee outgoing traffic to the log if the level is enabled
        if (Log.isLevelEnabled(32))
        {

            outputStream = new TeeOutputStream(outputStream,
                new WriterOutputStream(new LogWriter(AbstractLogger
                .getInstance(), 32, messages[3]), true));
        }

        setWriter(new CrlfPrintWriter(outputStream, true));
    }

    /**
     * Upgrades the socket/stream so that client will be using TLS encryption.
     */
    public void upgradeToTls() throws Exception
    {
        socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).
            createSocket(socket, socket.getInetAddress().toString(),
            socket.getPort(), true);
        setUpStreams();
    }

    /**
     * Starts serving a client connection.
     */
    public void serve()
    {

        // Set up streams
        try
        {
            setUpStreams();
            remoteHost = socket.getInetAddress().getHostAddress();
            getLogger().info(messages[32] + getRemoteHost());
        }
        catch (Throwable t)
        {
            Log.logMessageAndError(30, messages[35] + getRemoteHost(), t);
        }

        try
        {
            lastActivity = System.currentTimeMillis();
            lastRead = lastActivity;

            listener.detachSession(this);

            session.sendUntaggedLine(messages[29] +
                    ImapFolderManager.defaultNamespace + " "
                    + messages[36]);
            session.setState(ImapResult.OK);
            session.setServerName(messages[31]);

            while (isReady())
            {
                String line = reader.readLine();
                if (line == null)
                {
                    // End of stream reached
                    throw new IOException(messages[34]);
                }
                if (!processLine(line))
                {
                    // End of session reached
                    break;
                }
            }

            if (!isDisconnected())
                sendResult(2, null, messages[33]);
        }
        catch (Throwable t)
        {
            try
            {
                try
                {
                    connectionLock.shutdown();
                }
                catch (Throwable q)
                {
                    Log.logErrorAtLevel(0, q);
                }

                handleError(t);

                // Send status message to the client unless the connection failed
                if (!(t instanceof IOException))
                    sendResult(2, null, messages[30] + t.getMessage());
            }
            catch (Throwable x)
            {
                Log.logErrorAtLevel(30, x);
            }
        }
        finally
        {
            listener.attachSession(this);
            try
            {
                socket.close();
            }
            catch (IOException ig)
            {
            }
        }
    }

    /**
     * Logs specific error according to its type
     *
     * @param t the error
     */
    private void handleError(Throwable t)
    {

        final Throwable cause = unwrapAll(t);

        if (cause instanceof FreedomException)
        {
            RuntimeState.getService().logError(cause);
            return;
        }

        if (cause instanceof FolderNotFoundException)
        {
            logProtocolError((FolderNotFoundException) cause);
            return;
        }

        if (cause instanceof ImapOperationException)
        {
            reportFailure((ImapOperationException) cause);
            return;
        }

        if (cause instanceof IllegalArgumentException)
        {
            Log.logErrorAtLevel(31, cause);
            return;
        }

        if (cause instanceof IOException)
        {
            Log.logErrorAtLevel(31, cause);
            return;
        }

        Log.logErrorWithCode(30, 0, cause);
    }

    /**
     * Handle irregular exceptions that occur during command processing
     *
     * @return whether the session should continue
     */
    private boolean handleCommandError(CommandContext context, Throwable t)
    {

        final Command command = context.getCommand();
        final Throwable cause = unwrapAll(t);

        if (cause instanceof FreedomException || cause instanceof PathException)
        {
            RuntimeState.getService().logError(cause);
            sendBad(command, cause.getMessage());
            return true;
        }

        if (cause instanceof ListParseException)
        {
            Log.logErrorAtLevel(31, cause);
            sendUntagged(cause.getMessage());
            return true;
        }

        if (cause instanceof FolderNotFoundException)
        {
            logProtocolError((FolderNotFoundException) cause);
            sendBad(command, messages[43]);
            return true;
        }

        if (cause instanceof ImapOperationException)
        {
            reportFailure((ImapOperationException) cause);
            sendBad(command, messages[39]);
            return true;
        }

        if (cause instanceof IllegalArgumentException)
        {
            Log.logErrorAtLevel(31, cause);
            sendUntagged(messages[42] + cause.getMessage() + messages[38] +
                context.getTag() + "");
            return true;
        }

        if (cause instanceof SocketException)
        {
            sendBad(command, messages[40] + cause.getMessage());
            return false;
        }

        if (cause instanceof ErrorCodeException)
        {

            String message = cause.getMessage();
            Log.logLevel(-1, message);

            // Strip line breaks so the message stays on one response line
            message = StringUtils.replaceAll2(message, "\r", "");
            message = StringUtils.replaceAll2(message, "\n", "");

            sendUntagged(message);
            return true;
        }

        Log.logErrorWithCode(30, 0, cause);
        sendBad(command, messages[41] + cause.getMessage());
        return true;
    }

    /**
     * Unwraps an error/exception. Repeatedly unwraps wrapped exceptions
     * until the base exception has been reached.
     */
    private Throwable unwrapAll(Throwable t)
    {
        do
        {
            Throwable unwrapped = unwrapOne(t);
            if (unwrapped == t)
                return t;
            t = unwrapped;
        }while(true);

    }

    /**
     * Unwrap throwable from a freedom error source
     */
    private Throwable unwrapOne(Throwable t)
    {
        if (t instanceof ErrorSource)
            t = ((ErrorSource) t).getThrowable();
        return t;
    }

    /**
     * Sends a final result to the client and closes the connection.
     *
     * @param result the result type being sent
     * @param command the command that caused result to be generated
     * @param message message that accompanies the result. Not sent for some
     * results.
     */
    public void sendResult(int result, Command command, String message)
    {

        int state = DatabaseManager.getState();
        if (state != 2)
            connectionLock.setState(2);

        if (session.getState() == ImapResult.BAD)
            getListener().putFolder(session
                .getServerName(), getSelectedMailbox());

        closeCommand();

        try
        {
            setState(ImapResult.BYE);
            setSelectedMailbox(null);

            switch (result)
            {
                case 0:
                    sendUntaggedLine(messages[22]);
                    sendOk(command);
                    break;

                case 2:
                    sendUntaggedLine(messages[25] + message);
                    break;
                default:
                    throw new Exception(messages[27] + result);
            }

            session.getWriter().flush();

            if(state == 0)
                connectionLock.restartServices();

        }
        catch (Throwable t)
        {
            Log.logMessageAndError(t instanceof IOException ? 31 :
                30, messages[26] + getRemoteHost(), t);
            try
            {
                connectionLock.shutdown();
            }
            catch (Throwable t2)
            {
                Log.logErrorAtLevel(0, t2);
            }
        }
        finally
        {
            disconnected = true;
            try
            {
                Log.logLevel(31, messages[20] +
                    getRemoteHost());
                socket.close();
                Log.logLevel(31, messages[24]);
            }
            catch (Throwable t)
            {
                Log.logErrorAtLevel(31, t);
            }
        }

        Log.logLevel(30, messages[23] + getServerName() + messages[21] +
            getRemoteHost() + "");
    }

    /**
     * Process a command line. Returns a value to indicate if the session
     * should go on.
     *
     * @param line the line to be processed
     * @return true to continue, false to end the session
     */
    private boolean processLine(String line) throws Exception
    {

        boolean hasOwnership = acquireOwner();
        try
        {
            if (Log.isLevelEnabled(32))
            {
                if (line.toLowerCase().indexOf(messages[49]) == -1)
                    Log.logLevel(32, messages[48] + line);
                else
                    Log.logLevel(32, messages[48] + line.substring(0,
                        line.lastIndexOf(
                        ' ')) +
                        messages[50]);
            }

            lastActivity = System.currentTimeMillis();
            currentLine = line;

            if (currentLine == null)
            {
                return false;
            }

            // Parse the token from the tagged command
            StringTokenizer tk = new StringTokenizer(currentLine.trim(), " ");
            int len = tk.countTokens();
            if (len == 0)
            {
                // Empty line: nothing to do
                return true;
            }
            tag = tk.nextToken();
            if (tag.length() > 10)
            {
                sendUntagged(messages[52]);
                return true;
            }
            if (len <= 1)
            {
                sendUntagged(messages[51]);
                return true;
            }
            String commandName = tk.nextToken();
            if (commandName.length() > 13)
            {
                sendUntagged(messages[46]);
                return true;
            }

            Command command = null;
            try
            {
                // Skip out if a command not found exception occurs
                command = parseCommand(commandName);
            }
            catch (Exception cnf)
            {
                Log.logErrorAtLevel(31, cnf);
                sendUntagged(messages[47] + commandName);
                return true;
            }

            // Only a fetch command keeps the open message context
            if (!(command instanceof FetchCommand))
            {
                closeCommand();
            }

            CommandContextImpl cx = new CommandContextImpl(this, command);
            cx.setTokenizer(tk);
            cx.setAuthenticated(false);
            cx.setMailbox(getSelectedMailbox());
            cx.setTag(currentLine);
            cx.setArgument(tag);
            cx.setIdentifier(getSelectedFolder());

            // Verify that the command is acceptable for the current state.
            if (!command.accepts(state))
            {
                sendUntagged(commandName + messages[37]);
                return true;
            }

            try
            {
                connectionLock.setState(2);

                boolean completed = command.execute(cx, this);

                connectionLock.restartServices();
                return completed;
            }
            catch (Throwable t)
            {
                try
                {
                    connectionLock.shutdown();
                }
                catch (Throwable q)
                {
                    Log.logErrorAtLevel(0, q);
                }
                return handleCommandError(cx, t);
            }
        }
        finally
        {
            lastRead = System.currentTimeMillis();
            if (hasOwnership)
            {
                releaseOwner();
            }
        }
    }

    /**
     * Parses the command name and instantiates the appropriate command object.
     */
    public Command parseCommand(String commandName) throws Exception
    {
        return commandParser.create(commandName);
    }

    /**
     * Sends an untagged response with a fixed suffix appended.
     *
     * @param s the line of output
     */
    private void sendLine(String s)
    {
        sendUntagged(s + messages[37]);
    }

    /**
     * Sends an OK imap status to the client.
     *
     * @param command the command that generated the response
     */
    public void sendOk(Command command)
    {
        sendTagged(command, messages[14] + command.getName() +
            messages[15]);
    }

    /**
     * Sends an OK imap status to the client.
     *
     * @param command the command that generated the response
     * @param args text placed before the command name
     */
    public void sendOk(Command command, String args)
    {
        sendTagged(command, messages[14] + args + " " + command.getName() +
            messages[15]);
    }

    /**
     * Sends an OK imap status to the client.
     *
     * @param command the command that generated the response
     * @param args text placed before the command name; may be empty
     * @param errorMessage the text appended to the result line
     */
    public void sendOk(Command command, String args, String errorMessage)
    {
        sendTagged(command, messages[14] + (args.length() > 0 ? args +
            " " : "") + command.getName() + " " +
            errorMessage);
    }

    /**
     * Sends an BAD imap status to the client.
     *
     * @param command the command that generated the response
     */
    public void sendBad(Command command)
    {
        sendTagged(command, messages[10] + command.getName() +
            messages[9]);
    }

    /**
     * Sends an BAD imap status to the client.
     *
     * @param command the command that generated the response
     * @param errorMessage the error message to be appended to the result line.
     */
    public void sendBad(Command command, String errorMessage)
    {
        sendTagged(command, messages[10] + command.getName() +
            messages[13] + errorMessage);
    }

    /**
     * Sends an BAD imap status to the client.
     *
     * @param command the command that generated the response
     * @param what text placed before the command name; may be empty
     * @param errorMessage the error message to be appended to the result line.
     */
    public void sendBad(Command command, String what, String errorMessage)
    {
        sendTagged(command, messages[10] + (what.length() > 0 ? what +
            " " : "") + command.getName() +
            messages[13] + errorMessage);
    }

    /**
     * Sends an untagged response. No need to append <CR><LF> sequence since
     * this happens here.
     *
     * @param s the line to send
     */
    public void sendUntagged(String s)
    {
        sendTaggedLine(messages[2] + s);
    }

    /**
     * Sends an untagged notice to the user.
     *
     * @param s the line to send
     */
    public void sendNotice(String s)
    {
        sendUntagged(s + messages[53]);
    }

    /**
     * Sends a tagged response to the client.
     *
     * @param command the command that generated the response
     * @param s the text to append
     */
    private void sendTagged(Command command, String s)
    {

        // Check the selected folder to see if an update is required
        try
        {
            refreshIfSelected(command);
        }
        catch (Throwable t)
        {
            handleError(t);
        }

        // Send the response to the socket
        session.getWriter().println(tag + " " + s);
    }

    /**
     * Sends a line prefixed with the current tag.
     *
     * @param response the line to send without line termination.
     */
    public void sendTaggedLine(String response)
    {
        session.getWriter().println(tag + " " + response);
    }

    /**
     * Sends an untagged response. Done using a line-termination sequence at the
     * end
     *
     * @param response the line to send without a line termination.
     */
    public void sendUntaggedLine(String response)
    {
        session.getWriter().println(messages[19] +
            response);
    }

    /**
     * Logs an error where a folder was accessed via an invalid folder name.
     * This is logged as a DEBUG message.
     */
    public void logProtocolError(FolderNotFoundException e)
    {
        getLogger().debug(messages[7] + session.getServerName() + messages[6] + getRemoteHost()
            + messages[4] + currentLine +
            messages[5] + e.getMessage());
    }

    /**
     * Logs a failed command as a warning.
     */
    public void reportFailure(ImapOperationException e)
    {
        getResponseLogger().warn(messages[44] + session.getServerName() + messages[6] + getRemoteHost()
            + messages[4] + currentLine +
            messages[45] + e.getMessage());
    }

    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    void scheduleUpdate()
    {
        runSerialized(new Runnable()
        {

            public void run()
            {
                pendingUpdate = true;

                ImapFolder folder = (ImapFolder) getSelectedMailbox();
                if (folder != null)
                    folder.invalidateCache();

                if (idling)
                {
                    try
                    {
                        refreshAfter(null);
                    }
                    catch (Throwable t)
                    {
                        handleError(t);
                    }
                }
            }

        });
    }

    void addDeletedUids(final SortedSet uids)
    {

        Runnable task = new Runnable()
        {

            public void run()
            {
                pendingUpdate = true;

                synchronized (uidLock)
                {
                    if (deletedUids == null)
                    {
                        deletedUids = uids;
                    }
                    else
                        deletedUids.addAll(uids);
                }

                if (idling)
                {
                    try
                    {
                        refreshAfter(null);
                    }
                    catch (Throwable t)
                    {
                        handleError(t);
                    }
                }
            }

        };

        runSerialized(task);
    }

    /**
     * Discards the pending expunged UIDs.
     */
    private void clearDeletedUids()
    {
        synchronized (uidLock)
        {
            deletedUids = null;
        }
    }

    private void sendMessageCounts() throws Exception
    {
        boolean update = false;
        synchronized (flagLock)
        {
            if (pendingUpdate)
            {
                update = true;
                pendingUpdate = false;
            }
        }

        if (update)
        {
            selectedMailbox.loadMessageInfo();
        }
        else
            return;

        // Get the number of recent messages in the mailbox and display them
        int recent = selectedMailbox.getRecentCount();
        session.sendUntaggedLine(recent +
            messages[12]);

        // Get the number of unseen messages
        int unseen = selectedMailbox.getUnseenCount();
        session.sendUntaggedLine(unseen + messages[11]);
    }

    /**
     * Sends the expunged mid information to the client
     */
    private void sendExpunged() throws Exception
    {
        synchronized (uidLock)
        {

            if (deletedUids != null)
            {
                // Each reported expunge shifts the sequence numbers of the
                // following messages down by one
                int nn = 0;
                for (Iterator i = deletedUids.iterator(); i.hasNext();)
                {

                    Long uid = (Long) i.next();
                    int mid = selectedMailbox.getSequenceNumber(uid
                        .longValue());
                    if (mid == -1)
                        continue;

                    mid = mid - nn++;
                    session.sendUntaggedLine(Integer.toString(mid) +
                        messages[28]);
                }
            }

            deletedUids = null;
        }
    }

    /**
     * Sends pending updates of the selected folder.
     *
     * @param command the command (may be null)
     */
    private void refreshAfter(Command command) throws Exception
    {
        refreshIfSelected(command);
    }

    public void setIdle(boolean value) throws Exception
    {
        idling = value;
        if (idling)
        {
            releaseOwner();
            connectionLock.restartServices();
            return;
        }
        else
        {
            acquireOwner();
            connectionLock.setState(2);
        }
    }

    /**
     * Send updates to the client if the selected folder in this session has
     * changed.
     */
    private void refreshIfSelected(Command command) throws Exception
    {
        Mailbox folder = getSelectedMailbox();
        if (folder == null)
            return;

        if (getState() != ImapResult.BAD)
            return;

        if (command == null || command.isRepeatable())
        {
            sendExpunged();
        }
        sendMessageCounts();
    }

    /**
     * Returns the current state of the session
     */
    public ImapResult getState()
    {
        return state;
    }

    /**
     * Sets the current state of the session and adjusts the socket timeout
     * to it.
     *
     * @param state the current state of the session
     */
    public void setState(ImapResult state) throws Exception
    {
        this.state = state;

        int s = state.getCode();
        if (!socket.isClosed())
        {
            if (s == 3)
            {
                socket.setSoTimeout(5000);
                pendingUpdate = false;
                clearDeletedUids();
                return;
            }
            if (s != 0)
                socket.setSoTimeout(0);
        }

        pendingUpdate = false;
        clearDeletedUids();
    }

    public BufferedReader getReader()
    {
        return reader;
    }

    public void setReader(BufferedReader reader)
    {
        this.reader = reader;
    }

    public PrintWriter getWriter()
    {
        return writer;
    }

    public void setWriter(CrlfPrintWriter writer)
    {
        this.writer = writer;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public Logger getLog()
    {
        return getLogger();
    }

    public Logger getResponseLogger()
    {
        return responseLogger;
    }

    public MailboxStore getConfig()
    {
        return config;
    }

    public MailStore getListener()
    {
        return listener;
    }

    /**
     * Returns the user name
     *
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name.
     *
     * @param userName the user's name
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Returns the user password.
     *
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the user's password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Returns the currently selected mailbox folder.
     *
     */
    public String getSelectedFolder()
    {
        return selectedFolder;
    }

    /**
     * Sets the selected mailbox folder.
     *
     * @param folder the new selected mailbox
     */
    public void setSelectedFolder(String folder)
    {
        selectedFolder = folder;
    }

    /**
     * Returns the mailbox for the current user folder context.
     *
     */
    public Mailbox getSelectedMailbox()
    {
        return selectedMailbox;
    }

    /**
     * Releases the current mailbox (if one is selected) and sets the
     * selectedMailbox variable.
     *
     * @param selectedMailbox the new selected mailbox
     */
    public void setSelectedMailbox(Mailbox selectedMailbox)
        throws Exception
    {

        if (selectedMailbox != this.selectedMailbox)
        {
            // Discard cached expunged message update info for the selected mailbox.
            clearDeletedUids();
            pendingUpdate = false;
            if (this.selectedMailbox != null)
                this.selectedMailbox.expunge();
        }

        this.selectedMailbox = (ImapFolder) selectedMailbox;
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public void maybeFlush() throws Exception
    {
        commandCount++;
        if (commandCount > 10)
        {
            commandCount = 0;
            connectionLock.restartServices();
        }
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Entry-point for thread launch.
     */
    public void run()
    {

        try
        {
            serve();
        }
        catch (Throwable t)
        {
            Log.logErrorAtLevel(0,
                t);
        }
        finally
        {
            SessionHolder.unbind();
            try
            {
                connectionLock.restartServices();
            }
            catch (Throwable t)
            {
                Log.logErrorAtLevel(0,
                    t);
                try
                {
                    connectionLock.shutdown();
                }
                catch (Throwable t2)
                {
                    Log.logErrorAtLevel(0,
                        t2);
                }
            }
            closeCommand();
        }
    }

    public Logger getLogger()
    {
        return Logger.INSTANCE;
    }

    /**
     * Returns whether the selected folder has the given id.
     * 
     * @param folderId the folder id to compare
     */
    public boolean matchesUidValidity(long folderId)
    {
        ImapFolder mailbox = (ImapFolder) getSelectedMailbox();
        return mailbox != null && mailbox.getFolderId() == folderId;
    }

    /**
     * Returns the milliseconds at which the last line was received.
     */
    long getLastActivity()
    {
        return lastActivity;
    }

    /**
     * Returns the time at which processing of the last command line finished.
     */
    public long getLastRead()
    {
        return lastRead;
    }

    /**
     * Updates the lastRead time.
     */
    public void setLastRead(long lastRead)
    {
        this.lastRead = lastRead;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void connectServer(String serverName)
        throws Exception
    {

        String remoteHost = getRemoteHost();

        Log.logLevel(30, messages[16] + serverName + messages[17] +
            remoteHost + "");
        setServerName(serverName);

        UserAccount log = connectionLock.getSettings().getAccount(this.serverName);

        log.touchIfAutoTouch();

        SessionHolder.bind(log
            .getUserKey(), messages[18], remoteHost);

        setState(ImapResult.NO);
        setUserName(getListener().getOwner(getServerName()));
        setPassword(getListener().getNamespace(getUserName()));
        setSelectedFolder(getUserName() + getPassword());
    }

    /**
     * Runs the task on the current thread if it owns the session (or nobody
     * does), otherwise on a new daemon thread.
     */
    private void runSerialized(Runnable task)
    {
        final Runnable runnable = task;
        Runnable r = new Runnable()
        {

            public void run()
            {
                boolean hasOwnership = acquireOwner();
                try
                {
                    runnable.run();
                }
                finally
                {
                    if (hasOwnership)
                    {
                        releaseOwner();
                    }
                }
            }
        };

        synchronized (threadLock)
        {
            Thread current = Thread.currentThread();
            if (ownerThread == null || current == ownerThread)
            {
                r.run();
            }
            else
            {
                String name = current.getName() + messages[1] +
                    System.currentTimeMillis();
                Log.logLevel(32, messages[0] + name);
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Waits until no other thread owns the session and takes ownership.
     *
     * @return true if ownership was taken by this call
     */
    final boolean acquireOwner()
    {
        boolean owner;
        synchronized (threadLock)
        {
            Thread current = Thread.currentThread();
            while (ownerThread != null && current != ownerThread)
            {
                try
                {
                    threadLock.wait();
                }
                catch (InterruptedException e)
                {
                    Log.logErrorAtLevel(32, e);
                }
            }
            if (ownerThread == null)
            {
                ownerThread = current;
                owner = true;
            }
            else
                owner = false;
        }
        return owner;
    }

    final void releaseOwner()
    {
        synchronized (threadLock)
        {
            if (ownerThread != null && ownerThread == Thread.
                currentThread())
            {
                ownerThread = null;
                threadLock.notify();
            }
        }
    }

    /**
     * Fetch a part from the mailbox.
     * 
     * @param mailbox The mailbox holding the part.
     * @param part The part to be fetched.
     * @return A context through which the part may be accessed.
     */
    public MessageContext fetchPart(Mailbox mailbox, MessageInfo part)
        throws Exception
    {

        if (command != null)
        {
            if (command.getRef().modSeq == part.modSeq)
            {
                return command;
            }
            else
            {
                command.close();
            }
        }

        command = new MessageContext(mailbox, part);
        return command;
    }

    /**
     * Close command context. Any streams/resources that have been opened in
     * {@link #fetchPart} will be closed.
     */
    void closeCommand()
    {
        if (command != null)
        {
            try
            {
                command.close();
                command = null;
            }
            catch (Exception e)
            {
                Log.logMessageAndError(0,
                    messages[8] + command.getPath(), e);
            }
        }
    }

    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x5f;
        return chars;
    }

    private static String decode(char[] chars)
    {
        int len = chars.length;
        for (int i = 0; i < len; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] messages = new String[] {

            // 0
            decode(toCharArray("")),
            // 1
            decode(toCharArray("")),
            // 2
            decode(toCharArray("")),
            // 3
            decode(toCharArray("")),
            // 4
            decode(toCharArray("")),
            // 5
            decode(toCharArray("")),
            // 6
            decode(toCharArray("")),
            // 7
            decode(toCharArray("")),
            // 8
            decode(toCharArray("")),
            // 9
            decode(toCharArray("")),
            // 10
            decode(toCharArray("")),
            // 11
            decode(toCharArray("")),
            // 12
            decode(toCharArray("")),
            // 13
            decode(toCharArray("")),
            // 14
            decode(toCharArray("")),
            // 15
            decode(toCharArray("")),
            // 16
            decode(toCharArray("")),
            // 17
            decode(toCharArray("")),
            // 18
            decode(toCharArray("")),
            // 19
            decode(toCharArray("")),
            // 20
            decode(toCharArray("")),
            // 21
            decode(toCharArray("")),
            // 22
            decode(toCharArray("")),
            // 23
            decode(toCharArray("")),
            // 24
            decode(toCharArray("")),
            // 25
            decode(toCharArray("")),
            // 26
            decode(toCharArray("")),
            // 27
            decode(toCharArray("")),
            // 28
            decode(toCharArray("")),
            // 29
            decode(toCharArray("")),
            // 30
            decode(toCharArray("")),
            // 31
            decode(toCharArray("")),
            // 32
            decode(toCharArray("")),
            // 33
            decode(toCharArray("")),
            // 34
            decode(toCharArray("")),
            // 35
            decode(toCharArray("")),
            // 36
            decode(toCharArray("")),
            // 37
            decode(toCharArray("")),
            // 38
            decode(toCharArray("")),
            // 39
            decode(toCharArray("")),
            // 40
            decode(toCharArray("")),
            // 41
            decode(toCharArray("")),
            // 42
            decode(toCharArray("")),
            // 43
            decode(toCharArray("")),
            // 44
            decode(toCharArray("")),
            // 45
            decode(toCharArray("")),
            // 46
            decode(toCharArray("")),
            // 47
            decode(toCharArray("")),
            // 48
            decode(toCharArray("")),
            // 49
            decode(toCharArray("")),
            // 50
            decode(toCharArray("")),
            // 51
            decode(toCharArray("")),
            // 52
            decode(toCharArray("")),
            // 53
            decode(toCharArray(""))

        };
}
