/*
 * Health check that reports whether javax.mail works. When the flag in strings[2] is on (default
 * on), it parses the fixed address in strings[1] in non-strict mode. It returns null on success,
 * or the message in strings[0] on any failure.
 */
package com.welrelor.freedom.healthcheck;

import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.util.TypedProperties;

import javax.mail.internet.InternetAddress;

public class MailAddressCheck implements ResultFormatter {

  private static String[] strings;

  static {
    strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))};
  }

  public String format(TypedProperties p) throws Exception {
    try {
      // With the flag off, nothing is tried and the check passes.
      if (p.isTrueOrDefault(strings[2], true)) {
        // Only checks that the mail classes can be loaded and used.
        InternetAddress ia = new InternetAddress(strings[1], false);
      }
      return null;
    } catch (Throwable t) {
      return strings[0];
    }
  }

  private static char[] xorChars(String encodedString) {
    char[] chars = encodedString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x22;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= (i % 5 == 0) ? 'm' : ((i % 5 == 1) ? 'E' : ((i % 5 == 2) ? ' ' : ((i % 5 == 3) ? '2' : 34)));
    }
    return new String(chars).intern();
  }
}
