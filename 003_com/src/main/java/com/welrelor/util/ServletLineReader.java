/*
 * Reads a request body line by line through ServletInputStream.readLine, stopping once
 * contentLength bytes have been counted. readPart joins chunks until one comes back shorter than
 * the buffer, decodes them with the charset name held in charset, and cuts the last two
 * characters, the line's CR LF.
 */
package com.welrelor.util;

import java.io.IOException;

import javax.servlet.ServletInputStream;

class ServletLineReader
{
    ServletInputStream input;
    String boundary;
    int contentLength;
    int bytesRead = 0;
    byte[] buffer = new byte[8192];
    private static String charset = xorDecode(xorChars(""));

    public ServletLineReader(ServletInputStream inputStream, String boundaryStr, int length)
    {
        input = inputStream;
        boundary = boundaryStr;
        contentLength = length;
    }

    public String readPart() throws IOException
    {
        StringBuffer part = new StringBuffer();
        int c;
        // A chunk that fills the whole buffer means the line did not fit, so reading continues
        // with the same line.
        do {
            c = readChunk(buffer, 0, buffer.length);
            if (c != -1) part.append(new String(buffer, 0, c, charset));
        } while (c == buffer.length);

        if (part.length() == 0) return null;
        // Clip the trailing crlf
        part.setLength(part.length() - 2);
        return part.toString();
    }

    public int readChunk(byte[] buf, int off, int len) throws IOException
    {
        // readLine returns -1 at end of stream; only positive counts go toward the limit.
        if (bytesRead >= contentLength) return -1;
        int c = input.readLine(buf, off, len);
        if (c > 0) bytesRead += c;
        return c;
    }

  private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
          chars[0] ^= 0x7;
      }
      return chars;
  }
  
  private static String xorDecode(char[] chars) {
      int key = 0x7;
      for (int i=0, n=chars.length; i < n; i++) {
          switch (i % 5) {
              case 0: key = 0x72; break;
              case 1: key = 0x79; break;
              case 2: key = 0x72; break;
              case 3: key = 0x61; break;
              default: key = 0x7;
          }
          chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
  }

}
