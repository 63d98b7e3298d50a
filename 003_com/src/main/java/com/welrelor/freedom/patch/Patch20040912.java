/*
 * Logs a start message that names the patch class, then adds two columns to the table named by
 * strings[0] in a single PatchDbUtil.addColumns call: strings[1] as a timestamp and strings[4] as
 * a long. No hasColumn check precedes the call, so what happens when the columns already exist
 * depends on addColumns.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20040912 implements DbSchemaPatch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      context.getErrorLogger().log(1, strings[2] + this.getClass().getName() + strings[3]);
      PatchDbUtil.addColumns(strings[0], new TableColumnDefinition[]{new TableColumnDefinition(strings[1], TableColumnDefinition.timestampType), new TableColumnDefinition(strings[4], TableColumnDefinition.longType)});
   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ '_');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0 to 4 gives 36, 68, 11, 124, 95, so index 8 (8 % 5 = 3) uses
         // 124.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?95:124):11):68):36));
      }

      return (new String(result)).intern();
   }
}
