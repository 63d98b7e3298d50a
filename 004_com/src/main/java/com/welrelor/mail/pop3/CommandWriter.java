/*
 * Writes POP3 command text to a socket through a buffer, encoding strings with a class-wide
 * charset name. The line variants append CRLF and flush so each command is sent at once, while the
 * plain variants leave bytes buffered until a later flush.
 */
package com.welrelor.mail.pop3;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

public class CommandWriter extends FilterOutputStream {
  private static final byte[] CRLF = { (byte) '\r', (byte) '\n' };

  /**
   * Charset name used by every string write, worked out once when the class loads.
   */
  private static String charset =
    decodeString(prepareChars(""));

  CommandWriter(Socket socket) throws IOException {
    super(new BufferedOutputStream(socket.getOutputStream()));
  }

  public void writeString(String str) throws IOException {
    // getBytes throws UnsupportedEncodingException, which is an IOException, if the charset name
    // is not known.
    write(str.getBytes(charset));
  }

  public void writeLine(String str) throws IOException {
    writeString(str);
    write(CRLF);
    flush();
  }

  public void writeNumber(int num) throws IOException {
    writeString(Integer.toString(num));
  }

  public void writeNumberLine(int num) throws IOException {
    writeLine(Integer.toString(num));
  }

    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }
            
    private static String decodeString(final char[] chars) {
        for (int ctr = 0; ctr < chars.length; ctr++) {
            final int sub = (ctr % 5);
            chars[ctr] ^= (sub == 2 ? 0x02 : (sub == 1 ? 0x4d : (sub == 3 ? 0x2f : (sub == 4 ? 0x6a : 0x10))));
        }
        return new String(chars).intern();
    }
}
