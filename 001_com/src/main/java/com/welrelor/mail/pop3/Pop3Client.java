/*
 * Runs one POP3 session over a plain or SSL socket. connect opens the session, logs in with USER
 * and PASS, and reads the message count with STAT. After that, getSizes, listUids, getMessageId
 * and retrieve issue further commands, and quit ends the session. Each command goes out through
 * the CommandWriter, and readStatus checks the reply, leaving the rest of the status line on the
 * Pop3Reader for the caller to parse or to skip with skipResponse. lastError holds the text of the
 * latest negative reply, and the Pop3Exceptions thrown for a negative reply carry it.
 */
package com.welrelor.mail.pop3;

import com.welrelor.util.ByteRingBuffer;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.CRC32;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Pop3Client {
    private static final byte DOT = '.';
    private static final byte LF = '\n';
    private static final byte CR = '\r';

    /**
     * Holds the last five bytes seen while copying a multi-line reply, so the terminator can be
     * recognised even when it is split across reads.
     */
    private ByteRingBuffer terminatorMatcher;
    private static final int BUFFER_SIZE = 4096;
    private byte[] buffer;

    private CRC32 crc;
    private boolean closed;

    
    /**
     * Closes the reader and writer without sending QUIT. An IOException is printed rather than
     * thrown.
     */
    public void close() {
        try {
            this.closed = true;
            if (this.reader != null) {
                this.reader.close();
            }
            if (this.writer != null) {
                this.writer.close();
            }
        } catch(IOException iox) {
            iox.printStackTrace();
        }
    }

    /**
     * Terminates this POP3 session and shuts down connection
     * @param skipRollback true if no RSET command is to be sent before QUIT
     */
    public void quit(boolean skipRollback) throws Exception {
        try {
            if (writer != null && reader != null) {
                // In POP3, RSET unmarks the messages marked by DELE in this session. Only a
                // skipRollback of true lets QUIT commit those deletions.
                if (!skipRollback) {
                    if (!sendCommand(CMD_RSET)) {
                        throw new Pop3Exception(lastError);
                    }
                }

                if (!sendCommand(CMD_QUIT)) {
                    throw new Pop3Exception(lastError);
                }
            }
        } finally {
            // Streams and socket are closed and set to null even when a command fails, so a later
            // quit sends nothing.
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                socket.close();
            }

            socket = null;
            reader = null;
            writer = null;
        }
    }


    /**
     * Retrieves an email message and optionally deletes it from the server.
     * The message is written to the provided output stream
     */
    public void retrieve(int num, OutputStream out, boolean delete) throws Exception {
        if (!sendIntArgCommand(CMD_RETR, num)) {
            throw new Pop3Exception(lastError);
        }
        // The rest of the RETR status line is skipped before the body is copied. DELE is sent only
        // after the whole message has been read, so an exception while reading means the message
        // is never marked.
        skipResponse();
        readDotTerminated(reader, out);

        if (delete) {
            if (!sendIntArgCommand(CMD_DELE, num)) {
                throw new Pop3Exception(lastError);
            }
            skipResponse();
        }
    }

    private void readDotTerminated(InputStream src, OutputStream out) throws IOException {
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }

        if (terminatorMatcher == null) {
            // Five bytes is the length of the longest terminator checked below, CR LF '.' CR LF.
            terminatorMatcher = new ByteRingBuffer(5);
        } else {
            terminatorMatcher.clear();
        }

        do {
            int read = src.read(buffer, 0, BUFFER_SIZE);
            if (read == -1) {
                // The server hung up before the terminator.
                throw new IOException("Connection aborted");
            }

            // Only the last five bytes of each read go through the ring buffer. put returns true
            // when it pushes out an older byte, and that byte is written first because it comes
            // before this chunk. Example: with five bytes held and a 100-byte read, bytes 95 to 99
            // push out the held bytes, then bytes 0 to 94 are written directly.
            for (int i = read > 5 ? read - 5 : 0; i < read; ++i) {
                if (terminatorMatcher.put(buffer[i])) {
                    out.write(terminatorMatcher.getOverwritten());
                }
            }

            if (read > 5) {
                out.write(buffer, 0, read - 5);
            }

            // The end is recognised only when no more input is waiting. The buffer must then hold
            // CR LF '.' CR LF, or just '.' CR LF when only three bytes arrived since the buffer
            // was cleared. The held terminator bytes, including the CR LF ending the last line,
            // are never written to out.
            if (src.available() == 0 &&
                terminatorMatcher.size() == 5 &&
                terminatorMatcher.peek(0) == CR &&
                terminatorMatcher.peek(1) == LF &&
                terminatorMatcher.peek(2) == DOT &&
                terminatorMatcher.peek(3) == CR &&
                terminatorMatcher.peek(4) == LF) {
                break;
            } else if (src.available() == 0 &&
                terminatorMatcher.size() == 3 &&
                terminatorMatcher.peek(0) == DOT &&
                terminatorMatcher.peek(1) == CR &&
                terminatorMatcher.peek(2) == LF) {
                break;
            }
        } while(true);

        out.flush();
    }

    public void connect(String host, int port, String userName, String password) throws Exception {
        // Uses a 90-second read timeout and a plain socket.
        connect(host, port, userName, password, 90 * 1000, false);
    }

    /** Connects and logs in; reads block for at most timeout ms; over SSL where useSsl is set. */
    public void connect(String host, int port, String userName, String password, int timeout,
            boolean useSsl) throws Exception {
        this.host = host;

        socket = useSsl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        if (useSsl) {
            // The server's certificate must name host, else the handshake fails.
            SSLParameters params = ((SSLSocket) socket).getSSLParameters();
            // The parameters are set before any I/O, because an SSLSocket starts its handshake on
            // the first read or write.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(params);
        }
        // A read that waits longer than timeout throws SocketTimeoutException.
        socket.setSoTimeout(timeout);
        reader = new Pop3Reader(socket);
        writer = new CommandWriter(socket);

        // The server speaks first, and its greeting must be positive before USER is sent.
        if (!readStatus()){ 
            throw new Pop3Exception(lastError);
        }
        skipResponse();

        if (!sendStringArgCommand(CMD_USER, userName)) {
            throw new Pop3Exception(lastError);
        }
        skipResponse();

        if (!sendStringArgCommand(CMD_PASS, password)) {
            throw new Pop3Exception(lastError);
        }
        skipResponse();

        if (!sendCommand(CMD_STAT)) {
            throw new Pop3Exception(lastError);
        }
        // readStatus has already consumed '+OK', so the two numbers are read in order. Example:
        // '+OK 3 4520' gives messageCount 3 and totalSize 4520.
        messageCount = reader.readNumber();
        totalSize = reader.readNumber();
        skipResponse();
    }

    /* Retrieves message sizes */
    public int[] getSizes() throws Exception {
        // Sizes are fetched once. Later calls return the cached array without contacting the
        // server.
        if (sizes == null) {
            loadSizes();
        }

        return sizes;
    }

    /**
     * Expects one 'n size' line per message, with n counting 1, 2, and so on, then a lone '.'
     * line. Example: '1 1200', '2 350', '.' gives {1200, 350}. messageCount comes from STAT in
     * connect.
     */
    private void loadSizes() throws Exception {
        sizes = new int[messageCount];

        if (!sendCommand(CMD_LIST)) {
            throw new Pop3Exception(lastError);
        }

        skipResponse();

        for (int i = 0; i < messageCount; ++i) {
            if (reader.readNumber() != i+1) {
                throw new Pop3Exception( "POP3 violation: message numbering must start from 1" );
            }
            sizes[i] = reader.readNumber();
            skipResponse();
        }
        if (!isListEnd()) {
            throw new Pop3Exception( "Expected list terminator not found" );
        }
    }

    /**
     * Retrieves message UIDs
     */
    public String[] listUids() throws Exception {
        if (!sendCommand(CMD_UIDL)) {
            // A negative UIDL reply switches to fetchIds, which issues one command per message.
            return fetchIds();
        }

        skipResponse();

        String[] result = new String[messageCount];

        for (int i = 0; i < messageCount; ++i) {
            if (reader.readNumber() != i+1) {
                throw new Pop3Exception( "POP3 violation: message numbering must start from 1" );
            }
            result[i] = reader.readToken();
            skipResponse();
        }
        if (!isListEnd()) {
            throw new Pop3Exception( "Expected list terminator not found" );
        }
        return result;
    }

    private String[] fetchIds() throws Exception {
        String[] ids = new String[messageCount];

        for (int i = 0; i < messageCount; ++i) {
            // Message numbers on the server start at 1, so index i maps to i + 1. Each id is also
            // printed to standard output.
            ids[i] = getMessageId(i + 1);
            System.out.println( "ID: " + (i + 1) + "  " +ids[i] );
        }

        return ids;
    }

    /**
     * Retrieves the message ID from the Message-ID header of the message,
     * falling back to the CRC32 of the lines read when there is none.
     * This method is used when UIDL is not available.
     */
    public String getMessageId(int messageNumber) throws Exception {
        // 'TOP n 20' asks for the headers plus 20 body lines. If TOP is refused, RETR fetches the
        // whole message, and the same loop reads either reply up to its '.' line.
        if (!sendTopCommand(CMD_TOP, messageNumber, 20)) {
            LeveledLogger.getInstance().log(129, "No UIDL, no TOP from " + host);
            if (!sendIntArgCommand(CMD_RETR, messageNumber)) {
                throw new Pop3Exception(lastError);
            }
        }

        if (crc == null) {
            crc = new CRC32();
        } else {
            crc.reset();
        }

        String result = null;

        do {
            String line = reader.readLine();
            // readLine drops the line ending, so the CRC covers the text of every line, including
            // the final '.'.
            crc.update(line.getBytes());
            // A header matches on its first ten characters, ignoring case, and the value starts
            // two characters after the name. Example: 'Message-ID: <a1@x>' yields '<a1@x>'. A
            // later match overwrites an earlier one, and the loop always reads on to the '.' line
            // so the reply is fully consumed.
            if (line.equals(DOT_TEXT)) {
                break;
            } else if (line.length() > MESSAGE_ID_LENGTH && line.substring(0, MESSAGE_ID_LENGTH).equalsIgnoreCase(HEADER_MESSAGE_ID))
                result = line.substring(HEADER_MESSAGE_ID.length() + 2);

        } while(true);

        if (result == null) {
            LeveledLogger.getInstance().log(129, "No UIDL, no Message-ID from " + host);
            // Example: with no Message-ID line, the id is 'dn-' followed by the CRC value in
            // decimal.
            result = "dn-" + crc.getValue();
        }

        return result;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * Discards input up to and including the next CR LF. A CR not followed by LF consumes that
     * next byte and restarts the search, and end of stream throws.
     */
    private void skipResponse() throws IOException {
        do {
            for (int b = reader.read(); b != CR; b = reader.read()) {
                if (b == -1) {
                    throw new IOException("Connection aborted");
                }
            }

            if (reader.read() == LF) break;
        } while (true);
    }

    private boolean isListEnd() throws Exception {
        // Returns true only when the next three bytes are '.', CR and LF, which are then consumed.
        // Otherwise the bytes read are pushed back, the last one read first.
        int next = reader.read();
        if (next == DOT) {
            int second = reader.read();
            if (second == CR) {
                int third = reader.read();
                if (third == LF) {
                    return true;
                }
                reader.unread(third);
            }
            reader.unread(second);
        }
        reader.unread(next);
        return false;
    }

    private boolean readStatus() throws IOException {
        // Example: '-ERR no such message' is read as '-' followed by the line 'ERR no such
        // message', so lastError becomes 'no such message'. A reply of four characters or fewer
        // gives 'POP3 error'.
        if (reader.read() != OK_MARK) {
            String err = reader.readLine();
            if (err.length() > 4) {
                lastError = err.substring( 4 );
            } else {
                lastError = "POP3 error";
            }
            return false;
        }
        // Consumes the two bytes after '+' without checking them, leaving the rest of the line for
        // the caller.
        reader.read();
        reader.read();
        return true;
    }

    /**
     * Sends the TOP command to the server, making it return the headers
     * of the message
     */
    private boolean sendTopCommand(String commandName, int num, int bodyLinesOfTopToSend) throws IOException {
        // Example: messageNumber 3 with 20 lines sends 'TOP 3 20' followed by CR LF.
        writer.writeAscii(commandName);
        writer.write(' ');
        writer.writeAscii(Integer.toString(num));
        writer.write(' ');
        writer.writeAscii(Integer.toString(bodyLinesOfTopToSend));
        writeCrlf();

        return readStatus();
    }

    /**
     * Sends a command to the server, reads the response code
     * and returns the result of the call (true=successful response).
     */
    private boolean sendIntArgCommand(String commandName, int intArg) throws IOException {
        writer.writeAscii(commandName);
        writer.write(' ');
        writer.writeAscii(Integer.toString(intArg));
        writeCrlf();

        return readStatus();
    }

    /**
     * Sends a command to the server, reads the response code
     * and returns the result of the call (true=successful response).
     */
    private boolean sendStringArgCommand(String commandName, String strArg) throws IOException {
        writer.writeAscii(commandName);
        writer.write(' ');
        writer.writeAscii(strArg);
        writeCrlf();

        return readStatus();
    }

    /**
     * Sends a command to the server, reads the response code
     * and returns the result of the call (true=successful response).
     */
    private boolean sendCommand(String commandText) throws IOException {
        writer.writeAscii(commandText);
        writeCrlf();

        return readStatus();
    }

    private void writeCrlf() throws IOException {
        // POP3 commands end with CR LF. These are written as single bytes, and no flush is called.
        writer.write(CR);
        writer.write(LF);
    }


    private static final char ERR_MARK = '-';
    private static final char OK_MARK = '+';
    private static final String SPACE = " ";
    private static final String DOT_TEXT = ".";
    private static final String CRLF = "\r\n";
    private static final String END_OF_MESSAGE = "\r\n.\r\n";
    private static final String CMD_USER = "USER";
    private static final String CMD_UIDL = "UIDL";
    private static final String CMD_TOP = "TOP";
    private static final String CMD_STAT = "STAT";
    private static final String CMD_RSET = "RSET";
    private static final String CMD_RETR = "RETR";
    private static final String CMD_QUIT = "QUIT";
    private static final String CMD_PASS = "PASS";
    private static final String CMD_NOOP = "NOOP";
    private static final String CMD_LIST = "LIST";
    private static final String CMD_DELE = "DELE";
    private static final String CMD_APOP = "APOP";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_SUBJECT = "Subject";
    private static final String HEADER_DATE = "Date";
    private static final String HEADER_TO = "To";
    private static final String HEADER_FROM = "From";
    private static final int MESSAGE_ID_LENGTH = "Message-ID".length();
    private static final String HEADER_MESSAGE_ID = "Message-ID";

    private StreamCopier listener;
    private String lastError;
    private long totalSize;
    private int messageCount;
    private CommandWriter writer;
    private Pop3Reader reader;
    private Socket socket;
    private int[] sizes;
    private String host;
}
