/*
 * Speaks POP3 over a plain or TLS socket: connect reads the greeting, logs in with the user and
 * password commands and reads the message count and total size from the stat reply. After that,
 * retrieveUids, getSizes, retrieveHeader and retrieve send commands through sendCommand and read
 * the listing or message data with an SmtpReader. All calls share one read position, so each reply
 * must be fully consumed before the next command is sent. A refused command leaves its text in
 * lastReply, which callers wrap in SmtpReplyException; quit or disconnect close the streams.
 */
package com.welrelor.mail.smtp;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ByteRingBuffer;

import com.welrelor.util.StreamCopier;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.CRC32;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p/>
 * A class representing a POP3 client.
 * <p/>
 * <p/>A POP3 client retrieves messages from a POP server.
 */
public class SmtpClient2 {

    /**
     * Prefix of the header line whose value retrieveHeader returns as the message id; compared
     * without regard to case.
     */
    private final static String headerKey = decode(toChars(""));

    /**
     * Assigned in the static block at the end of the class, which runs after headerKey has been
     * initialised.
     */
    private final static int headerKeyLength;

    private final static String capaCommand = decode(toChars(""));
    private final static String uidlCommand = decode(toChars(""));
    private final static String startTlsCommand = decode(toChars(""));
    private final static String authLoginCommand = decode(toChars(""));
    private final static String noopCommand = decode(toChars(""));
    private final static String deleteCommand = decode(toChars(""));
    private final static String topCommand = decode(toChars(""));
    private final static String listSizesCommand = decode(toChars(""));
    private final static String lastCommand = decode(toChars(""));
    private final static String passCommand = decode(toChars(""));
    private final static String resetCommand = decode(toChars(""));

    private final static String retrCommand = decode(toChars(""));

    private final static String quitCommand = decode(toChars(""));

    private final static String statCommand = decode(toChars(""));
    private final static String topLinesCommand = decode(toChars(""));
    private final static String listCommand = decode(toChars(""));
    private final static String userCommand = decode(toChars(""));
    private final static String helpCommand = decode(toChars(""));
    private final static String authCommand = decode(toChars(""));

    private final static String EMPTY = "";
    private final static String SPACE = " ";

    private final static char PLUS = '+';
    private final static char MINUS = '-';

    private Socket socket;
    private SmtpReader reader;
    private SmtpWriter writer;
    /**
     * Message count from the stat reply; it sizes the arrays of retrieveUids, retrieveHeaders and
     * loadSizes, whose message numbers run 1 to count.
     */
    private int count;
    /**
     * Total size from the stat reply; readInt limits it to the int range.
     */
    private long size;
    /**
     * Text of the latest refused reply, set by checkReply and passed to SmtpReplyException by the
     * callers.
     */
    private String lastReply;
    private StreamCopier pipeline;
    /**
     * Filled on the first getSizes call; index i holds the size of message i + 1.
     */
    private int[] sizes;
    /**
     * Kept for log messages only.
     */
    private String host;
    private boolean closed;

    /**
     * Created on the first retrieveHeader call and reset before each later one.
     */
    private CRC32 crc;

    private byte[] buffer;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Holds the last five bytes read, so the CR LF . CR LF terminator is found even when it is
     * split across two reads.
     */
    private ByteRingBuffer dotWindow;

    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    private static final byte DOT = 0x2E;  // The dot (.) character

    private static String[] messages = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };


    /**
     * Ends a command with CR LF and flushes the buffered writer, so the server gets the command
     * before checkReply blocks on the reply.
     */
    private void flushLine() throws IOException {
        writer.write(CR);
        writer.write(LF);
        writer.flush();
    }

    private boolean sendCommand(String command1) throws IOException {
        writer.writeText(command1);
        flushLine();
        return checkReply();
    }

    /**
     * Each overload writes the command and its arguments separated by single spaces, then CR LF;
     * on success the rest of the reply line is left unread for the caller.
     */
    private boolean sendCommand(String command1, String arg) throws IOException {
        writer.writeText(command1); // Write command1 code
        writer.write(32);           // Follow with a space
        writer.writeText(arg);      // Send command1 argument
        flushLine();
        return checkReply();
    }

    private boolean sendCommand(String command1, int arg) throws IOException {
        writer.writeText(command1); // Write command code
        writer.write(32);         // Follow with a space
        writer.writeText(Integer.toString(arg)); // Send command argument
        flushLine();
        return checkReply();
    }

    private boolean sendCommand(String command1, int arg1, int arg2) throws IOException {
        writer.writeText(command1); // Write command1 code
        writer.write(32);         // Follow with a space
        writer.writeText(Integer.toString(arg1));
        writer.write(32);         // Follow with a space
        writer.writeText(Integer.toString(arg2));
        flushLine();
        return checkReply();
    }

    /**
     * A reply starting with '+' counts as success and the next two bytes are consumed: for "+OK 3
     * 1200" the stream is left at " 3 1200" and its CR LF, ready for readInt. Any other reply has
     * the rest of its line stored in lastReply, or a fixed text when that line is blank.
     */
    private boolean checkReply() throws IOException {
        if (reader.read() == '+') {
            reader.read();
            reader.read();
            return true;
        } else {
            String line = reader.readLine();
            if (line == null || line.trim().length() <= 0) {
                lastReply = messages[8];
            } else {
                lastReply = messages[9] + line;
            }
            return false;
        }
    }

    /**
     * Reads up to three bytes to test for the ". CR LF" line that ends a listing; when they do not
     * match, they are pushed back in reverse order, last read first.
     */
    private boolean isEndOfData() throws Exception {
        int c1 = reader.read();
        if (c1 == '.') {
            int c2 = reader.read();
            if (c2 == '\r') {
                int c3 = reader.read();
                if (c3 == '\n') {
                    return true;
                }
                reader.unread(c3);
            }
            reader.unread(c2);
        }
        reader.unread(c1);
        return false;
    }

    // Skips input up to and including the next CRLF.
    private void skipLine() throws IOException {
        int c1;
        do {
            c1 = reader.read();
            if (c1 == -1) throw new EOFException(messages[4]);
            // A CR not followed by LF starts the scan again, so only the CR LF pair ends the line;
            // end of stream throws EOFException.
            while (c1 != '\r') {
                c1 = reader.read();
                if (c1 == -1) throw new EOFException(messages[4]);
            }
            c1 = reader.read();
            if (c1 == -1) throw new EOFException(messages[4]);
        } while (c1 != '\n');
    }

    public int getCount() {
        return count;
    }

    /**
     * Asks for the message head with topLinesCommand, msgID and 20, falling back to retrCommand
     * when refused, then reads lines up to the first empty one. The value after headerKey and the
     * two characters that follow it becomes the id; when no line matches, the id is a fixed prefix
     * plus the CRC32 of all lines read.
     */
    public String retrieveHeader(int msgID) throws Exception {
        int flag = SmtpProtocolException.flag;

        String result = null;

        if (!sendCommand(topLinesCommand, msgID, 20)) { //Get header
            AbstractLogger.getInstance().logMessageAt(129,
                    messages[5] + host);
            if (!sendCommand(retrCommand, msgID)) throw new SmtpReplyException(lastReply);
        }

        if (crc == null) {
            crc = new CRC32();
            if (flag != 0) crc.reset();
        } else {
            crc.reset();
        }

        // Every line read feeds the checksum, and reading stops at the empty line that ends the
        // header block.
        while (true) {
            String line = reader.readLine();
            crc.update(line.getBytes());
            if (line.equals(EMPTY)) break;
            // The length test needs at least one character after the key before the substring is
            // compared.
            if (line.length() > headerKeyLength &&
                    line.substring(0, headerKeyLength).equalsIgnoreCase(headerKey)) {
                result = line.substring(headerKey.length() + 2);
            }
        }
        // Without the header, the checksum of the header lines serves as id
        if (result == null) {
            AbstractLogger.getInstance().logMessageAt(129,
                    messages[6] + host);
            // The same header lines give the same checksum, so this fallback id stays the same on
            // every call for an unchanged message.
            result = messages[7] + crc.getValue();
        }

        if (TNode.enabled) {
            flag++;
            SmtpProtocolException.flag = flag;
        }
        return result;
    }

    /**
     * Used when the listing command is refused: one retrieveHeader call per message, numbers 1 to
     * count.
     */
    private String[] retrieveHeaders() throws Exception {
        int flag = SmtpProtocolException.flag;
        String[] uids = new String[count];
        int i = 0;
        while (i < count) {
            uids[i] = retrieveHeader(i + 1);
            i++;
            if (flag != 0) break;
        }

        return uids;
    }


    /**
     * After the status line, each listing line holds a message number and an id, the numbers must
     * run 1, 2, ... in order, and a ". CR LF" line closes the list. E.g. count 2 with lines "1
     * abc" and "2 def" gives {"abc", "def"}; a gap in the numbering throws SmtpProtocolException.
     */
    public String[] retrieveUids() throws Exception {
        int flag = SmtpProtocolException.flag;
        if (!sendCommand(listCommand)) { // Send list command
            return retrieveHeaders();
        }

        skipLine(); // skip the rest of the reply line

        String uids[] = new String[count];
        int i = 0;
        while (i < count) {
            int msg = reader.readInt();           // read the message number
            if (msg != i + 1)
                throw new SmtpProtocolException(messages[3]);
            String uid = reader.readToken(); // The second value is the id
            uids[i] = uid;
            skipLine();
            i++;
            if (flag != 0) break;
        }

        if (!isEndOfData()) throw new SmtpProtocolException(messages[2]);
        return uids;
    }

    /**
     * Same layout as the id listing, but the second column is parsed as an int: the line "2 1830"
     * sets sizes[1] to 1830.
     */
    private void loadSizes() throws Exception {
        int flag = SmtpProtocolException.flag;

        sizes = new int[count];

        if (!sendCommand(listSizesCommand)) throw new SmtpReplyException(lastReply);

        skipLine();

        int i = 0;
        while (i < count) {
            int msg = reader.readInt();           // read the message number and size
            if (msg != i + 1) throw new SmtpProtocolException(messages[3]);
            sizes[i] = reader.readInt();
            skipLine();
            i++;
            if (flag != 0) break;
        }

        if (!isEndOfData()) throw new SmtpProtocolException(messages[2]);
    }


    /**
     * The array is loaded once per instance and not reloaded by later calls.
     */
    public int[] getSizes() throws Exception {
        if (sizes == null) loadSizes();
        return sizes;
    }


    /**
     * Plain socket with a 90000 ms read timeout.
     */
    public void open(String aHost, int aPort, String aUser, String aPassword) throws Exception {
        connect(aHost, aPort, aUser, aPassword, 90000, false);
    }

    /**
     * Order matters: greeting, user, password, then stat; each reply is checked and the rest of
     * its line skipped, except stat, whose count and size are parsed first. Any refusal throws
     * SmtpReplyException with the server's text.
     */
    public void connect(String aHost, int aPort, String aUser, String aPassword, int timeout, boolean enableSsl) throws Exception {
        int flag = SmtpProtocolException.flag;
        host = aHost;

        if (enableSsl) {
            // Boolean property, false by default; only when it is false is hostname checking
            // enabled on the TLS socket below.
            boolean trustAll = RuntimeState.getService().getTypedProperties().getBoolean(messages[1], false);
            SocketFactory sslFactory = SSLSocketFactory.getDefault();
            if (trustAll && flag != 0) {
                TNode.enabled = !TNode.enabled;
                sslFactory = SSLSocketFactory.getDefault();
            }
            socket = sslFactory.createSocket(aHost, aPort);
            if (!trustAll) {
                // The server's certificate must name aHost, else the handshake fails.
                SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(params);
            }
        }
        if (!enableSsl || flag != 0) {
            socket = new Socket(aHost, aPort);
        }
        // SO_TIMEOUT in milliseconds: any read waiting longer throws SocketTimeoutException.
        socket.setSoTimeout(timeout);

        reader = new SmtpReader(socket);
        writer = new SmtpWriter(socket);
        if (!checkReply()) {
            throw new SmtpReplyException(lastReply);
        }
        skipLine();
        if (!sendCommand(userCommand, aUser)) throw new SmtpReplyException(lastReply);
        skipLine();
        if (!sendCommand(passCommand, aPassword)) throw new SmtpReplyException(lastReply);
        skipLine();
        if (!sendCommand(statCommand)) throw new SmtpReplyException(lastReply);
        // checkReply has just consumed "+OK", so the next two tokens are the count and the total
        // size.
        count = reader.readInt();  // Read the # of messages
        size = reader.readInt();
        skipLine();
    } // open

    // copy the message data up to the terminating dot line
    private void copyUntilDot(InputStream in, OutputStream out) throws IOException {
        // Copies message data to out without the terminator. Bytes before the last five of each
        // chunk are written directly, and the last five go through dotWindow. E.g. a 100-byte
        // chunk ending CR LF . CR LF writes 95 bytes, keeps 5, and the loop ends when no more
        // input is available.
        int flag = SmtpProtocolException.flag;
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }
        if (dotWindow == null) {
            dotWindow = new ByteRingBuffer(5);
            if (flag != 0) dotWindow.clear();
        } else {
            dotWindow.clear();
        }

        while (true) {
            int mark = in.read(buffer, 0, BUFFER_SIZE);
            // the last 5 bytes pass through the window, older ones are written directly
            int i = mark > 5 ? mark - 5 : 0;
            while (i < mark) {
                // put returns true when the full window drops its oldest byte; that byte came from
                // an earlier chunk, so it is written before this chunk's first mark - 5 bytes.
                if (dotWindow.put(buffer[i])) {
                    out.write(dotWindow.getLastOverwritten());
                }
                i++;
                if (flag != 0) break;
            }

            if (mark > 5) {
                out.write(buffer, 0, mark - 5);
            }

            if (in.available() == 0) {
                if (dotWindow.size() == 5 &&
                        dotWindow.peek(0) == CR &&
                        dotWindow.peek(1) == LF &&
                        dotWindow.peek(2) == DOT &&
                        dotWindow.peek(3) == CR &&
                        dotWindow.peek(4) == LF) {
                    out.flush();
                    break;
                }
                // Only the terminating ".CRLF" was received:
                if (dotWindow.size() == 3 &&
                        dotWindow.peek(0) == DOT &&
                        dotWindow.peek(1) == CR &&
                        dotWindow.peek(2) == LF) {
                    out.flush();
                    break;
                }
                // The stream gave no bytes, nothing more is available and no terminator was seen.
                if (mark <= 0) throw new IOException(messages[0]);
            }
        }
    }

    /**
     * Sends retrCommand for msgID and copies the data to the given stream; when deleteAfter is
     * set, topCommand is then sent with the same number.
     */
    public void retrieve(int msgID, OutputStream to, boolean deleteAfter) throws Exception {
        if (!sendCommand(retrCommand, msgID)) throw new SmtpReplyException(lastReply); // Retrieve the message
        skipLine();

        copyUntilDot(reader, to);

        if (deleteAfter) {
            if (!sendCommand(topCommand, msgID)) throw new SmtpReplyException(lastReply);
            skipLine();
        }

    }

    /**
     * Sends quitCommand unless skipQuit is set, then resetCommand; finally closes reader, writer
     * and socket even when a reply fails, and clears them so a second call sends nothing.
     */
    public void quit(boolean skipQuit) throws Exception {
        try {
            if (writer != null && reader != null) {
                if (!skipQuit &&
                        !sendCommand(quitCommand)) throw new SmtpReplyException(lastReply);
                if (!sendCommand(resetCommand)) throw new SmtpReplyException(lastReply);
            }
        } finally {
            if (reader != null) reader.close();
            if (writer != null) writer.close();
            if (socket != null) socket.close();
            socket = null;
            reader = null;
            writer = null;
        }
    } // quit


    /**
     * Closing the socket's streams also closes the socket; an IOException is printed rather than
     * thrown, and the fields are kept, unlike in quit.
     */
    public void disconnect() {
        try {
            closed = true;
            if (reader != null) reader.close();
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    static {
        // Static initialisers run in textual order, so headerKey is already set here.
        headerKeyLength = headerKey.length();
    }

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x09 : (i % 5 == 1 ? 0x51 : (i % 5 == 2 ? 0x69 :
                    (i % 5 == 3 ? 0x7A : 0x0C)));
        }
        return new String(encoded).intern();
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x0C;
        }

        return carray;
    }
}
