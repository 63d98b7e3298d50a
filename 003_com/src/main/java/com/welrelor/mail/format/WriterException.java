/*
 * Exception for writer failures, with constructors that take a plain message, a file or a size;
 * the file and size forms build their text from a fixed prefix string plus the file path or the
 * number.
 */
package com.welrelor.mail.format;

import java.io.File;

public class WriterException extends Exception {
  private static String encodedStrings[] = {
    xorDecode(xorPrepare("")),
    xorDecode(xorPrepare("")),
    xorDecode(xorPrepare(""))
  };
  
  public WriterException(String message) {
    super(message);
  }
  
  /**
   * A null file gives a fixed message; otherwise the prefix is followed by the file's absolute
   * path.
   */
  public WriterException(File file) {
    super(file == null ? encodedStrings[0] : encodedStrings[1] + file.getAbsolutePath());
  }
  
  /**
   * The size is appended in decimal after the prefix.
   */
  public WriterException(long size) {
    super(encodedStrings[2] + size);
  }
  
  private static char[] xorPrepare(String s) {
    char c[] = s.toCharArray();
    if (c.length < 2) {
      c[0] = (char)(c[0] ^ 0x5F);
    }
    return c;
  }
  
  /**
   * Xors each char in place with one of five values chosen by position mod 5, alters the passed
   * array, and returns the interned result.
   */
  private static String xorDecode(char[] e) {
    int i = 0;
    char[] c = e;
    for (int n=0,l=(c = c).length;n<l;n++) {
      switch (i % 5) {
        case 0:
          c[n] ^= 0x3A;
          break;
        case 1:
          c[n] ^= 0x6B;
          break;
        case 2:
          c[n] ^= 0x18;
          break;
        case 3:
          c[n] ^= 0x65;
          break;
        case 4:
          c[n] ^= 0x5F;
          break;
      }
      i++;
    }
    return new String(e).intern();
  }
}
