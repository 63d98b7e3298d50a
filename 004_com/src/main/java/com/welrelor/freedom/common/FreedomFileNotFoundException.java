/*
 * Signals a missing file by passing a message key and the file name as its format argument up to
 * FreedomIOException. The two-argument form also builds separate log text holding the folder and
 * the full path, while only the bare file name from CommonUtil.extractFileName goes into the
 * user-facing arguments.
 */
package com.welrelor.freedom.common;

/**
 * A file hasn't been found.
 */
public class FreedomFileNotFoundException extends FreedomIOException {

    private static String[] fileNotFoundMessages = new String[] {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    public FreedomFileNotFoundException(String filename) {
        super(fileNotFoundMessages[1], new Object[] { filename } );
    }
    public FreedomFileNotFoundException(String folder, String path) {
        // The log text is assembled as piece 2, folder, piece 0, path, piece 3, while entry 1
        // stays the message key in both constructors.
        super(fileNotFoundMessages[1], new Object[] { CommonUtil.extractFileName(path) }, (new StringBuffer()).append(fileNotFoundMessages[2]).append(folder).append(fileNotFoundMessages[0]).append(path).append(fileNotFoundMessages[3]).toString());
    }
    private static char[] decodeChars(String s) {
          char[] c = s.toCharArray();
          if(c.length < 2)
             c[0] ^= 64;
          return c;
      }

      private static String decodeString(char[] c) {
          for(int i = 0; i < c.length; i++)
              c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '@' : 72 : 85 : 63 : 't';
          return (new String(c)).intern();
      }
}
