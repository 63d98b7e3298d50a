/*
 * Turns a string of hex digit pairs back into bytes, so that ObjectInputStream can read data
 * passed as text from the page. Each read consumes two characters, and remaining counts the whole
 * bytes left for available.
 */
package com.welrelor.util.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

class HexInputStream extends InputStream {

  StringReader reader;
  int remaining;
  private static String errorMessage =
    xorToString(toXorChars(""));
  // -----------------------------------------------------------------------
  HexInputStream(String encodedBytes) {
    reader = new StringReader(encodedBytes);
    // Two characters make one byte, so an odd final character is never returned as a byte.
    remaining = encodedBytes.length() / 2;
  }
  // -----------------------------------------------------------------------
  public int read() throws IOException {
    int i1 = reader.read();
    // The end of the text, or a lone last character, ends the stream and sets remaining to zero.
    if (i1 == -1) {
      remaining = 0;
      return i1;
    }
    char c1 = (char) i1;
    int i2 = reader.read();
    if (i2 == -1) {
      remaining = 0;
      return i2;
    }
    char c2 = (char) i2;
    // The high digit comes first. For example, "DA" gives 13*16 + 10 = 218, which is returned as
    // 0xda.
    int b1 = decodeHexDigit(c1) * 16;
    int b2 = decodeHexDigit(c2);
    --remaining;
    return (b1 + b2) & 0xff;
  }
  // -----------------------------------------------------------------------
  public int available() {
    return remaining;
  }
  // -----------------------------------------------------------------------
  public void close() throws IOException {
    reader.close();
  }
  // -----------------------------------------------------------------------
  private static int decodeHexDigit(char c1) throws IOException {
    int guard = BridgeException.guardFlag;
    int digit;
    // Only uppercase A to F and 0 to 9 are accepted, matching HexOutputStream. A lowercase letter
    // or any other character raises an IOException, which the bridges report as code 1.
    if (c1 >= 'A' & c1 <= 'F') {
      digit = c1 - 'A' + 10;
      if (guard == 0) {
        return digit;
      }
    }
    if (c1 >= '0' & c1 <= '9') {
      digit = c1 - '0';
      if (guard == 0) {
        return digit;
      }
    }
    throw new IOException(errorMessage);
  }
  // -----------------------------------------------------------------------
  private static char[] toXorChars(String s1) {
    char[] xorC = s1.toCharArray();
    if (xorC.length < 2)
      xorC[0] ^= 0x74;
    return xorC;
  }
  // -------------------------------------------------------------------------
  private static String xorToString(char[] xorChars) {
    int n = 0x0;
    for (int i = 0x0,len = xorChars.length;i<len;i++) {
      int val = (int) xorChars[i];
      switch(i%0x5) {
      case 0x0:
        n=0x2c;
        xorChars[i] = (char) (val^n);
        break;
      case 0x1:
        n=0x35;
        xorChars[i] = (char) (val^n);
        break;
      case 0x2:
        n=0x2;
        xorChars[i] = (char) (val^n);
        break;
      case 0x3:
        n=0x71;
        xorChars[i] = (char) (val^n);
        break;
      default:
        n=0x74;
        xorChars[i] = (char) (val^n);
        break;
      }
    }
    return new String(xorChars).intern();
  }
  // -----------------------------------------------------------------------
}
