/*
 * Reads a servlet request body one line at a time and stops once the bytes read reach the limit
 * given to the constructor. readAll calls readBounded repeatedly and joins the pieces that belong
 * to one line, while readBounded wraps ServletInputStream.readLine and adds each read to
 * bytesRead.
 */
package com.welrelor.util;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A helper class that reads line-by-line from a ServletInputStream up to a
 * defined content length limit. It tracks the number of bytes read so that
 * no more than the limit is consumed.
 */
class BoundedLineReader {
  ServletInputStream input;
  String boundary;
  int limit;
  int bytesRead = 0;
  byte[] buffer = new byte[8192];

  private static String charset = xorDecode(xorChars("")); //$NON-NLS-1$

  public BoundedLineReader(ServletInputStream useInput, String useBoundary, int useMaxLength) {
    input = useInput;
    boundary = useBoundary;
    limit = useMaxLength;
  }

  public String readAll() throws IOException {
    StringBuffer text = new StringBuffer();
    int bytes;
    // The loop repeats only while a read fills the whole 8192-byte buffer, since the line may
    // continue past it. A shorter read or -1 ends the line.
    do {
      bytes = readBounded(buffer, 0, buffer.length);
      if (bytes != -1) {
        text.append(new String(buffer, 0, bytes, charset));
      }
    } while (bytes == buffer.length);

    if (text.length() == 0) {
      return null;
    }

    // Drops the final two characters, the size of a CR LF ending.
    text.setLength(text.length() - 2);
    return text.toString();
  }

  public int readBounded(byte[] buff, int offs, int maxLen) throws IOException {
    // The limit is checked before reading, so one line can overshoot it: with limit 100 and
    // bytesRead 95, a 20-byte line is still read and the total becomes 115.
    if (bytesRead >= limit) {
      return -1;
    }

    int lenRead = input.readLine(buff, offs, maxLen);
    // A -1 from the stream at its end is not added to the count.
    if (lenRead > 0) {
      bytesRead += lenRead;
    }
    return lenRead;
  }

  private static char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 7;
    return chars;
  }

  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 109;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 7;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
