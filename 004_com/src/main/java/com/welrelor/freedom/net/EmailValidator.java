/*
 * Checks a mail setting and returns null when the check passes, or labels[0] as the problem text
 * when it fails. When the boolean property labels[1] is true or absent, it parses the constant
 * labels[2] as an InternetAddress without strict checking.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.util.TypedProperties;

import javax.mail.internet.InternetAddress;

public class EmailValidator implements NameDescriber {
   private static String[] labels = {xorToString(toXorChars("")),
         xorToString(toXorChars("")), xorToString(toXorChars(""))};

   public String describe(TypedProperties propSource) throws Exception {
      try {
         if (propSource.getBooleanDefault(labels[1], true)) {
            new InternetAddress(labels[2], false);
         }

         return null;
      } catch (Throwable ex) {
         return labels[0];
      }
   }

   // Prepares an encoded label for decoding.
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 28);
      }

      return chars;
   }

   // Decodes a label with a repeating five-byte XOR key.
   private static String xorToString(char[] chars) {
      char[] xorChars = chars;
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (int)(i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 28 : 108) : 80) : 1) : 64));
      }

      return (new String(xorChars)).intern();
   }
}
