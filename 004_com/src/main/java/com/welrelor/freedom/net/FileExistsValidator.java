/*
 * Reports a missing file named by a property, returning a message or null. The value of property
 * labels[4] must equal labels[3] and begin with the prefix labels[2]; the remainder is checked
 * with File.exists. For a value of labels[2] + "/tmp/a" where /tmp/a is absent, the result is
 * labels[0] + "/tmp/a" + labels[1].
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class FileExistsValidator implements NameDescriber {
   private static String[] labels = {xorToString(toXorChars("")), xorToString(toXorChars("")),
         xorToString(toXorChars("")), xorToString(toXorChars("")),
         xorToString(toXorChars(""))};

   public String describe(TypedProperties propSource) throws Exception {
      int counter = XmppPortCheck.flag;
      if (propSource.getStringChecked(labels[4], true).equals(labels[3])) {
         String fileName = propSource.getStringChecked(labels[4], true);
         if (fileName.startsWith(labels[2])) {
            fileName = fileName.substring(labels[2].length());
            if (!(new File(fileName)).exists()) {
               return labels[0] + fileName + labels[1];
            }
         }
      }

      // On every path that returns null, XmppPortCheck.flag becomes the value read at entry plus
      // one when AbstractLogger.level is nonzero.
      if (AbstractLogger.level != 0) {
         XmppPortCheck.flag = counter + 1;
      }

      return null;
   }

   // Prepares an encoded label for decoding.
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 78);
      }

      return chars;
   }

   // Decodes a label with a repeating five-byte XOR key.
   private static String xorToString(char[] chars) {
      char[] xorChars = chars;
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (int)(i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 78 : 114) : 45) : 21) : 66));
      }

      return (new String(xorChars)).intern();
   }
}
