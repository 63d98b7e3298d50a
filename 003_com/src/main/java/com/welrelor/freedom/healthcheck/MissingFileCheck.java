/*
 * Health check that reports a missing file named in configuration. It runs only when the property
 * in strings[3] equals the value in strings[4], and then takes the file name from the part after
 * the strings[2] prefix. It returns a message built around that name if the file does not exist,
 * and null in every other case.
 */
package com.welrelor.freedom.healthcheck;

import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class MissingFileCheck implements ResultFormatter {

  private static String[] strings;
  static {
    strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))};
  }

  public String format(TypedProperties p) throws Exception {
    // The property is read again below; the same value is used for the prefix test.
    if (p.getStringChecked(strings[3], true).equals(strings[4])) {
      String prop = p.getStringChecked(strings[3], true);
      if (prop.startsWith(strings[2])) {
        // Example: with a 5-character prefix and a 12-character value, the file name is the last 7
        // characters, resolved against the working directory when it is relative.
        String fileName = prop.substring(strings[2].length());
        if ( !new File(fileName).exists()) {
          return strings[1] + fileName + strings[0];
        }
      }
    }
    return null;
  }

  private static char[] xorChars(String encodedString) {
    char[] chars = encodedString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x5c;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= (i % 5 == 0) ? 25 : ((i % 5 == 1) ? 118 : ((i % 5 == 2) ? 'X' : ((i % 5 == 3) ? '.' : 92)));
    }
    return new String(chars).intern();
  }
}
