/*
 * Reads a text resource from the servlet context. The requested name is prefixed with a fixed path
 * string, a missing resource raises an exception naming the full path, and the content comes back
 * as a String. The prefix and the message come from a string table filled once at class load by
 * toXorChars and then xorDecode.
 */
package com.welrelor.freedom.servlet;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class ResourceReader
{
  private static String[] strings = { xorDecode(toXorChars("")),
    xorDecode(toXorChars("")) };

  static String readResource(ServletContext context, String name)
    throws Exception
  {
    String path = strings[0] + name;
    InputStream in = context.getResourceAsStream(path);

    if (in == null) {
      throw new Exception(strings[1] + path);
    }
    // The buffer is sized from available() and filled by one read. The bytes become a String in
    // the platform default charset.
    byte[] bytes = new byte[in.available()];
    in.read(bytes);
    return new String(bytes);
  }

  // first step of decoding an embedded string
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();

    // Only input shorter than two characters gets this extra XOR on its first character; longer
    // input passes through unchanged.
    if (chars.length < 2) {
      char p = (char)(chars[0] ^ '\n');
      chars[0] = p;
    }
    return chars;
  }

  // XORs each character with a repeating five-character key
  private static String xorDecode(char[] encoded) {
    char[] chars = encoded;
    int length = chars.length;
    for (int n = 0; length > n; n++) {
      char[] array = chars;
      int index = n;
      // The key position is n % 5: index 7 gives 2, so that character is XORed with '\002'. The
      // array is changed in place and the result is interned.
      array[index] = (char)(array[index] ^ (
        n % 5 == 0 ? '\023' : 
        n % 5 == 1 ? '\007' : 
        n % 5 == 2 ? '\002' : 
        n % 5 == 3 ? '?' : '\n'));
    }

    return new String(chars).intern();
  }
}
