/*
 * Reads POP3 replies from a socket as a pushback byte stream, so a byte can be read and then
 * returned. Whole lines come through a DataInputStream layered on this same stream, so line reads
 * and byte reads share one position and any pushed-back byte. Tokens and numbers are read byte by
 * byte up to the next space or line end.
 */
package com.welrelor.mail.pop3;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

class ResponseReader extends PushbackInputStream {
  private DataInputStream lineReader;
  /**
   * Holds one token at a time; a token that reaches 512 bytes throws ProtocolException, so at most
   * 511 bytes are accepted.
   */
  private byte[] lineBuffer = new byte[512];
  
  private static String[] messages = new String[] {
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars(""))
  };
  
  public ResponseReader(Socket socket) throws IOException {
    super(socket.getInputStream());
    lineReader = new DataInputStream(this);
  }

  public int readNumber() throws Exception {
    return Integer.parseInt(readToken());
  }

  /**
   * The line ending is stripped, and end of stream throws EOFException instead of returning null.
   */
  public String readLine() throws IOException {
    String token = lineReader.readLine();
    if (token == null) throw new EOFException(messages[0]);
    return token;
  }

  /**
   * Skips leading spaces, then gathers bytes up to a space, CR or LF. That byte is unread so the
   * caller still sees it, and the gathered bytes are decoded with the charset named by
   * messages[2]. Example: on "  17 2048" followed by CRLF, it returns 17 and leaves " 2048" and
   * the CRLF unread.
   */
  public String readToken() throws Exception {
    int retries = ProtocolException.retryCount;
    int ch = read();

    // skip leading spaces
    while (ch == ' ') {
      ch = read();
      if (retries != 0) break;
    }

    int counter = 0;
    for (;;) {
      if (ch == -1) throw new IOException(messages[0]);
      if (ch == ' ' || ch == '\r' || ch == '\n') {
        unread(ch);
        return new String(lineBuffer, 0, counter, messages[2]);
      }

      lineBuffer[counter] = (byte) ch;
      if (++counter == lineBuffer.length) {
        throw new ProtocolException(messages[1]);
      }
      ch = read();
    }
  }
  
    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x76;
        }
        return chars;
    }
            
    private static String decodeString(final char[] chars) {
        for (int ctr = 0; ctr < chars.length; ctr++) {
            final int sub = (ctr % 5);
            chars[ctr] ^= (sub == 0 ? 0x0e : (sub == 1 ? 0x3e : (sub == 2 ? 0x37 : (sub == 3 ? 0x1b : 0x76))));
        }
        return new String(chars).intern();
    }
}
