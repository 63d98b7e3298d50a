/*
 * Logs a start message that names the patch class, then calls PatchDbUtil.rebuildIndexes on one
 * table. It passes a two-element string array and two index definitions, each built from one
 * string plus a two-string column list. Every table, column and message text comes from the static
 * strings array, which is built once at class load by passing each literal through stringToChars
 * and then decryptString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040818a implements DbSchemaPatch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
      , decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      context.getErrorLogger().log(1, strings[4] + this.getClass().getName() + strings[7]);
      // Both index definitions start their column list with strings[6] and differ only in the
      // second column and in their first argument.
      PatchDbUtil.rebuildIndexes(strings[5], new String[]{strings[3], strings[2]}, new TableIndexDefinition[]{new TableIndexDefinition(strings[1], new String[]{strings[6], strings[8]}), new TableIndexDefinition(strings[9], new String[]{strings[6], strings[0]})});
   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 'L');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      // result is the same reference as chars, so the loop overwrites the caller's array in place
      // before the String is built from it.
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0, 1, 2, 3, 4 gives 59, 107, 69, 84, 76, so index 7 (7 % 5 = 2)
         // is XORed with 69.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?76:84):69):107):59));
      }

      return (new String(result)).intern();
   }
}
