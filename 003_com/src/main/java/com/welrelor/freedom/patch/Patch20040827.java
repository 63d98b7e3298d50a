/*
 * Appends text to the server's properties file when that file qualifies. It acts only if
 * context.getProperties() is a FileProperties, the file at its path exists, the file name equals
 * strings[1], and the contents do not yet contain strings[5]. Any other property type, or a file
 * that fails these checks, is left untouched.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.FileProperties;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.RandomAccessFile;

public class Patch20040827 implements Patch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
      , decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      context.getErrorLogger().log(1, strings[3] + this.getClass().getName() + strings[6]);
      TypedProperties properties = context.getProperties();
      if(properties instanceof FileProperties) {
         String path = ((FileProperties)properties).getPath();
         File file = new File(path);
         if(file.exists() && file.getName().equals(strings[1]) && StringUtils.readFile(file).indexOf(strings[5]) == -1) {
            // The file is opened with the mode in strings[4]. Seeking to the current length places
            // the write after the existing content, so it acts as an append.
            RandomAccessFile out = new RandomAccessFile(file, strings[4]);
            out.seek(out.length());
            String propertyValue = System.getProperty(strings[2]);
            // The system property value is written twice in a row, followed by strings[0].
            // getBytes() encodes the text with the platform default charset.
            out.write((propertyValue + propertyValue + strings[0]).getBytes());
            out.close();
         }
      }

   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ '\u0016');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0 to 4 gives 53, 45, 108, 72, 22.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?22:72):108):45):53));
      }

      return (new String(result)).intern();
   }
}
