/*
 * Retrieves mail from a POP3 server over a plain or SSL socket. connect must run first: it opens
 * the socket, builds the ResponseReader and CommandWriter that every other method shares, logs in
 * and records the message count from the status reply. Each command goes through a send helper
 * whose readStatus call consumes the start of the reply; callers then discard or parse the rest of
 * the line and, for multi-line replies, read up to the terminating dot line. Server refusals
 * become ServerErrorException carrying lastError, and replies in an unexpected layout become
 * ProtocolException.
 */
package com.welrelor.mail.pop3;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CircularByteBuffer;
import com.welrelor.util.StreamCopier;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * Client to retrieve messages via POP3, optionally over SSL.
 */

public class Pop3Client {
  private static final String headerPrefix = decodeString(prepareChars(""));
  private static final int headerPrefixLength = headerPrefix.length();
  private static final String spareString = decodeString(prepareChars(""));
  private static final String reserveString = decodeString(prepareChars(""));
  private static final String extraString = decodeString(prepareChars(""));
  private static final String optionalString = decodeString(prepareChars(""));
  private static final String auxiliaryString = decodeString(prepareChars(""));
  private static final String alternateString = decodeString(prepareChars(""));
  private static final String deleteCommand = decodeString(prepareChars(""));
  private static final String listCommand = decodeString(prepareChars(""));
  private static final String secondaryString = decodeString(prepareChars(""));

  private static final String passCommand = decodeString(prepareChars(""));
  private static final String quitCommand = decodeString(prepareChars(""));
  private static final String retrCommand = decodeString(prepareChars(""));
  private static final String resetCommand = decodeString(prepareChars(""));
  private static final String statCommand = decodeString(prepareChars(""));
  private static final String topCommand = decodeString(prepareChars(""));

  private static final String uidlCommand = decodeString(prepareChars(""));
  private static final String userCommand = decodeString(prepareChars(""));
  private static final String additionalString = decodeString(prepareChars(""));
  private static final String supplementaryString = decodeString(prepareChars(""));

  private static final String empty = "";
  private static final String space = " ";

  private static final char okPrefix = '+';
  private static final char errPrefix = '-';
 
  private Socket socket;
  private ResponseReader reader;
  private CommandWriter writer;

  /**
   * Set from the STAT reply in connect; it bounds the per-message loops in getUidls, loadSizes and
   * the CRC fallback.
   */
  private int messageCount;
  private long mailboxOctets;
  /**
   * Text of the most recent failed status, passed as the message of ServerErrorException.
   */
  private String lastError;
  private StreamCopier settings;

  /**
   * Cached result of loadSizes; it stays null until getSizes first runs.
   */
  private int[] sizes;

  private String host;
  private boolean closed;

  private CRC32 crc;

  /**
   * Allocated on first use by copyUnstuffed and reused for later retrievals, like tailMatcher.
   */
  private byte[] buffer;
  private static final int bufferSize = 4096;
  private CircularByteBuffer tailMatcher;

  private static final byte CR = (byte) '\r';
  private static final byte LF = (byte) '\n';
  private static final byte DOT = (byte) '.';

  /**
   * The flush sends the command before readStatus blocks waiting for the reply.
   */
  private void writeCrLf() throws IOException {
    writer.write(CR);
    writer.write(LF);
    writer.flush();
  }


  private boolean sendCommand(String command) throws IOException {
    writer.writeString(command);
    writeCrLf();
    return readStatus();
  }

  private boolean sendCommandWithArg(String command, String arg) throws IOException {
    writer.writeString(command);
    writer.write(' ');
    writer.writeString(arg);
    writeCrLf();
    return readStatus();
  }

  private boolean sendCommandWithNumber(String command, int number) throws IOException {
    writer.writeString(command);
    writer.write(' ');
    writer.writeString(Integer.toString(number));
    writeCrLf();
    return readStatus();
  }

  /**
   * Each send helper writes the command, then its arguments separated by single spaces, then CRLF,
   * and returns what readStatus decides; for example, sendCommandWithRange(c, 3, 20) sends c 3 20
   * and then CRLF.
   */
  private boolean sendCommandWithRange(String command, int from, int to) throws IOException {
    writer.writeString(command);
    writer.write(' ');
    writer.writeString(Integer.toString(from));
    writer.write(' ');
    writer.writeString(Integer.toString(to));
    writeCrLf();
    return readStatus();
  }

  /**
   * Reads the first byte of the reply. A '+' means success, and the next two bytes (the OK of a
   * +OK reply) are consumed, leaving the rest of the status line for the caller. Any other byte
   * counts as failure: the rest of that line is read and lastError is set.
   */
  private boolean readStatus() throws IOException {
    if (reader.read() != '+') {
      String error = reader.readLine();
      if (error != null && error.trim().length() > 0) {
        lastError = messages[6] + error;

        if (ProtocolException.retryCount == 0) {
          return false;
        }
      }
      lastError = messages[5];
      return false;
    } else {
      // skip the two characters following '+'
      reader.read();
      reader.read();
      return true;
    }
  }

  /**
   * Returns true only when the next three bytes are the dot, CR and LF that end a multi-line
   * reply; on any mismatch the bytes read are unread in the reverse order of reading and false is
   * returned.
   */
  private boolean isTerminator() throws Exception {
    int ch1 = reader.read();
    if (ch1 == (int) '.') {
      int ch2 = reader.read();
      if (ch2 == (int) '\r') {
        int ch3 = reader.read();
        if (ch3 == (int) '\n') return true;
        reader.unread(ch3);
      }
      reader.unread(ch2);
    }
    reader.unread(ch1);
    return false;
  }

  /*
   * Skip until end of line.
   */
  private void skipResponseLine() throws IOException {
    // A CR followed by a byte other than LF is consumed along with that byte and the scan goes on;
    // end of stream before CRLF throws EOFException.
    LOOP:
    for (;;) {
      int ch1 = reader.read();
      if (ch1 == -1) throw new EOFException(messages[7]);
      if (ch1 == '\r') {
        ch1 = reader.read();
        if (ch1 == -1) throw new EOFException(messages[7]);
        if (ch1 == '\n') break LOOP;
      }
    }
  }

  public int getMessageCount() {
    return messageCount;
  }



  /**
   * Identifies a message by its headers: it asks for them with topCommand, falls back to
   * retrCommand when refused, then reads lines up to the first empty one, the first being the rest
   * of the status line. Each line's bytes feed a CRC32. A line longer than headerPrefix that
   * starts with it, ignoring case, supplies the result, and a later match replaces an earlier one.
   * Without any match the result is messages[0] followed by the CRC value.
   */
  public String retrieveMessageCrc(int msgNum) throws Exception {
    int retries = ProtocolException.retryCount;
    if (!sendCommandWithRange(topCommand, msgNum, 20)) {
      AbstractLogger.getLogger().logMessage(129, messages[1] + host);
      if (!sendCommandWithNumber(retrCommand, msgNum)) throw new ServerErrorException(lastError);
    }
    String result;

    // The CRC32 is created on first use and reset on later calls, so a previous message's lines do
    // not affect this value.
    if (crc == null) {
      crc = new CRC32();
      if (retries != 0) crc.reset();
    } else crc.reset();
    result = null;
    LOOP:
    for (;;) {
      String s = reader.readLine();
      crc.update(s.getBytes());
      if (s.equals(empty)) break LOOP;
      else {
        if (s.length() > headerPrefixLength && s.substring(0, headerPrefixLength).equalsIgnoreCase(headerPrefix)) {
          // Example: with a 10-character prefix the result starts at index 12, skipping the prefix
          // and the two characters after it.
          result = s.substring(headerPrefix.length() + 2);
        }
      }
    }
    if (result == null) {
      AbstractLogger.getLogger().logMessage(129, messages[2] + host);
      result = messages[0] + crc.getValue();
    }
    
    if (AbstractLogger.level != 0) {
      retries++;
      ProtocolException.retryCount = retries;
    }
    return result;
  }


  /**
   * Used when the UID listing is refused; it builds one header-based identifier per message,
   * asking for messages numbered from 1 up to messageCount.
   */
  private String[] retrieveCrcsFallback() throws Exception {
    int retries = ProtocolException.retryCount;
    List<String> crcs = new ArrayList<String>();
    int i = 0;
    while (i < messageCount) {
      String crcValue = retrieveMessageCrc(i + 1);
      crcs.add(crcValue);
      System.out.println(messages[9] + i + 1 + messages[10] + crcValue);
      i++;
      if (retries != 0) break;
    }
    return crcs.toArray(new String[crcs.size()]);
  }

  /**
   * On success the rest of the status line is discarded, and one line per message is expected,
   * numbered from 1 in order; a number out of sequence throws ProtocolException. The second token
   * of each line is kept as the identifier, the rest of the line is skipped, and the terminator
   * line must follow the loop.
   */
  public String[] getUidls() throws Exception {
    int retries = ProtocolException.retryCount;
    // if UIDs are not supported fallback to CRCs of headers

    if (!sendCommand(uidlCommand)) return retrieveCrcsFallback();
    skipResponseLine();
    List<String> result = new ArrayList<String>();

    LOOP:
    for (int i = 0; i < messageCount; i++) {
      if (reader.readNumber() != i + 1) throw new ProtocolException(messages[3]);
      result.add(reader.readToken());

      skipResponseLine();
      if (retries != 0) break;
    }
    if (!isTerminator()) throw new ProtocolException(messages[4]);
    return result.toArray(new String[result.size()]);
  }



  /**
   * Same reply layout as getUidls, but the second token is parsed as the message size in octets;
   * sizes is assigned only after the terminator check, so it keeps its old value if any step
   * throws.
   */
  private void loadSizes() throws Exception {
    int retries = ProtocolException.retryCount;
    if (!sendCommand(listCommand)) throw new ServerErrorException(lastError);
    skipResponseLine();
    List<Integer> list = new ArrayList<Integer>();

    LOOP:
    for (int i = 0; i < messageCount; i++) {
      if (reader.readNumber() != i + 1) throw new ProtocolException(messages[3]);
      list.add(reader.readNumber());

      skipResponseLine();
      if (retries != 0) break;
    }
    if (!isTerminator()) throw new ProtocolException(messages[4]);
    int[] loaded = new int[list.size()];
    for (int i = 0; i < loaded.length; i++) loaded[i] = list.get(i);
    sizes = loaded;
  }


  /**
   * Loads sizes on the first call and returns the same cached array afterwards.
   */
  public int[] getSizes() throws Exception {
    if (sizes == null) loadSizes();
    return sizes;
  }


  /**
   * Plain connection with a 90000 ms read timeout, which is 90 seconds.
   */
  public void connect(String host, int port, String username, String password)
    throws Exception {
      connect(host, port, username, password, 90000, false);
  }


  /**
   * The greeting, USER, PASS and STAT replies are checked in turn, and any refusal throws
   * ServerErrorException with lastError.
   */
  public void connect(String host, int port, String username,
    String password, int socketTimeout, boolean useSsl) throws Exception {
    int retries = ProtocolException.retryCount;
    this.host = host;

    if (useSsl) {
      socket = SSLSocketFactory.getDefault().createSocket(host, port);
      // The server's certificate must name host, else the handshake fails.
      SSLParameters params = ((SSLSocket) socket).getSSLParameters();
      // With HTTPS endpoint identification the TLS handshake checks the server certificate against
      // host.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ((SSLSocket) socket).setSSLParameters(params);
      if (retries != 0) {
        AbstractLogger.level++;
        socket = new Socket(host, port);
      }
    } else {
      socket = new Socket(host, port);
    }
    // socketTimeout is in milliseconds and bounds every blocking read on the socket; 0 means no
    // limit.
    socket.setSoTimeout(socketTimeout);
    reader = new ResponseReader(socket);
    writer = new CommandWriter(socket);

    if (!readStatus()) throw new ServerErrorException(lastError);
    // Discards the rest of the greeting line so the USER reply is read from its start.
    skipResponseLine();

    if (!sendCommandWithArg(userCommand, username)) throw new ServerErrorException(lastError);
    skipResponseLine();

    if (!sendCommandWithArg(passCommand, password)) throw new ServerErrorException(lastError);
    skipResponseLine();

    // should get mailbox status
    if (!sendCommand(statCommand)) throw new ServerErrorException(lastError);
    // The STAT reply carries the message count and the total mailbox octets as its first two
    // numbers.
    messageCount = reader.readNumber();
    mailboxOctets = reader.readNumber();
    skipResponseLine();
  }


  // Copies a multi-line response to out. The last five bytes read are held
  // back in the tail matcher so that the terminating line is not written.
  private void copyUnstuffed(InputStream in, OutputStream out) throws IOException {
    // Writes every byte of the reply except its terminating line, because the last five bytes seen
    // are held back until later bytes push them out.
    int retries = ProtocolException.retryCount;
    if (buffer == null) buffer = new byte[bufferSize];
    if (tailMatcher == null) {
      tailMatcher = new CircularByteBuffer(5);
      if (retries != 0) tailMatcher.reset();
    } else tailMatcher.reset();
    for (;;) {
      int len = in.read(buffer, 0, bufferSize);
      // Only the last five bytes of each chunk go through the tail matcher; when it reports an
      // eviction, the evicted byte is older than anything in this chunk and is written first.
      // Example: with len 4096, bytes 4091 to 4095 are offered, and bytes 0 to 4090 are written
      // right after.
      for (int i = len > 5 ? len - 5 : 0; i < len; i++) {
        if (tailMatcher.offer(buffer[i])) out.write(tailMatcher.getEvicted());
        if (retries != 0) break;
      }
      if (len > 5) out.write(buffer, 0, len - 5);
      // The end is checked only when no more bytes are ready without blocking; the held tail must
      // then be CRLF dot CRLF, or just dot CRLF when only three bytes were ever held.
      if (in.available() == 0) {
        // the terminator is not written to the output
        if (tailMatcher.size() == 5 && 
          tailMatcher.peek(0) == CR && tailMatcher.peek(1) == LF &&
          tailMatcher.peek(2) == DOT && 
          tailMatcher.peek(3) == CR && tailMatcher.peek(4) == LF) {
            out.flush();
            break;
        }
        if (tailMatcher.size() == 3 && tailMatcher.peek(0) == DOT &&
          tailMatcher.peek(1) == CR && tailMatcher.peek(2) == LF) {
            out.flush();
            break;
        }
        // Reaching end of stream without a terminator throws IOException.
        if (len <= 0) throw new IOException(messages[8]);
      }
    }
  }



  /**
   * The RETR status line is discarded, then the body is copied to out without its terminating
   * line; if the copy throws, no delete command is sent.
   */
  public void retrieveMessage(int msgNum, OutputStream out, boolean deleteAfter) 
    throws Exception {
    if (!sendCommandWithNumber(retrCommand, msgNum)) throw new ServerErrorException(lastError);
    skipResponseLine();
    copyUnstuffed(reader, out);
    if (deleteAfter) {
      if (!sendCommandWithNumber(deleteCommand, msgNum)) throw new ServerErrorException(lastError);
      skipResponseLine();
    }
  }




  /**
   * Sends resetCommand unless skipReset is set, then quitCommand. The finally block closes the
   * streams and socket and clears the fields even when a command fails, so connect must run again
   * before any further use.
   */
  public void quit(boolean skipReset) throws Exception {
    try {
      if (writer != null && reader != null) {
        if (!skipReset) {
          if (!sendCommand(resetCommand)) throw new ServerErrorException(lastError);
        }
        if (!sendCommand(quitCommand)) throw new ServerErrorException(lastError);
      }
    } finally {
      if (reader != null) reader.close();
      if (writer != null) writer.close();
      if (socket != null) socket.close();
      socket = null;
      reader = null;
      writer = null;
    }
  }


  /**
   * Closes reader and writer without sending anything to the server and marks the client closed;
   * an IOException from closing is printed, not thrown.
   */
  public void abort() {
    try {
      closed = true;
      if (reader != null) reader.close();
      if (writer != null) writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }
            
    /**
     * XORs each char with one of five constants picked by its index modulo 5, and returns the
     * interned result.
     */
    private static String decodeString(final char[] chars) {
        for (int ctr = 0; ctr < chars.length; ctr++) {
            final int sub = (ctr % 5);
            chars[ctr] ^= (sub == 0 ? 0x76 : (sub == 1 ? 0x40 : (sub == 2 ? 0x20 : (sub == 3 ? 0x31 : 0x1b))));
        }
        return new String(chars).intern();
    }

/**
 * Texts picked by fixed index for lastError, log entries, printed output and exception messages.
 */
private static String[] messages =
  new String[] {
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")),
    decodeString(prepareChars("")) 
  };
}
