/*
 * Logs a start message that names the patch class, then calls PatchDbUtil.rebuildIndexes on one
 * table with a one-element string array and two index definitions of three columns each. Both
 * definitions begin with strings[9] and strings[4] and differ only in their last column,
 * strings[1] versus strings[0]. All text comes from the static strings array, decoded once at
 * class load by stringToChars and decryptString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040821 implements DbSchemaPatch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
      , decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      context.getErrorLogger().log(1, strings[8] + this.getClass().getName() + strings[6]);
      PatchDbUtil.rebuildIndexes(strings[3], new String[]{strings[2]}, new TableIndexDefinition[]{new TableIndexDefinition(strings[7], new String[]{strings[9], strings[4], strings[1]}), new TableIndexDefinition(strings[5], new String[]{strings[9], strings[4], strings[0]})});
   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 'd');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      // The loop writes into the array it was given, because result and chars are the same
      // reference.
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0 to 4 gives 113, 31, 52, 93, 100.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?100:93):52):31):113));
      }

      return (new String(result)).intern();
   }
}
