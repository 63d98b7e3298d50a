/*
 * Signals that the named table has no row with the given id; EntityRecord.load throws it through
 * the two-argument constructor.
 */
package com.welrelor.data;

public class RecordNotFoundException extends Exception {
   private static String[] strings = new String[] {
     decode(toChars("")),
     decode(toChars("")),
     decode(toChars(""))
   };

   RecordNotFoundException(String table, long id, boolean maybeDeleted) {
      // The message joins fixed text, the table name and the id, and adds a further fixed phrase
      // only when maybeDeleted is true.
      super(strings[2] + table + strings[0] + id + (maybeDeleted ? strings[1] : ""));
   }

   RecordNotFoundException(String table, long id) {
      // Leaves that phrase out.
      this(table, id, false);
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 112;
      }

      return chars;
   }

   // XOR-decodes the characters with a repeating five-value key
   private static String decode(char[] input) {
      int length = input.length;
      char[] chars = input;

      for(int i = 0; length > i; ++i) {
         char[] target = chars;
         int pos = i;
         char c = chars[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 38;
            break;
         case 1:
            key = 22;
            break;
         case 2:
            key = 26;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 112;
         }

         target[pos] = (char)(c ^ key);
      }

      return (new String(chars)).intern();
   }
}
