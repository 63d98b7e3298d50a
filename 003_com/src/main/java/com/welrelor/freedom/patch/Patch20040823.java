/*
 * Logs a start message that names the patch class, then calls PatchDbUtil.rebuildIndexes on one
 * table with a single-element string array and one index definition covering two columns. Its
 * strings are taken from the static strings array, which is built once when the class loads by
 * passing each literal through stringToChars and then decryptString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040823 implements DbSchemaPatch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
      , decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      context.getErrorLogger().log(1, strings[5] + this.getClass().getName() + strings[1]);
      PatchDbUtil.rebuildIndexes(strings[4], new String[]{strings[0]}, new TableIndexDefinition[]{new TableIndexDefinition(strings[3], new String[]{strings[2], strings[6]})});
   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ '[');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0 to 4 gives 20, 124, 6, 43, 91, so index 3 uses 43.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?91:43):6):124):20));
      }

      return (new String(result)).intern();
   }
}
