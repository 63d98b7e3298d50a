/*
 * Raised by EntityRecord.update when an UPDATE changes a row count other than one. Its message
 * carries only the id, while getDetail also gives the SQL text.
 */
package com.welrelor.data;

public class UpdateFailedException extends Exception {
   /**
    * The longer text with the id and the SQL, kept apart from the exception message.
    */
   private String msg;
   private static String[] strings = new String[] {
     decode(toChars("")),
     decode(toChars("")),
     decode(toChars(""))
   };

   public UpdateFailedException(long id, String sql) {
      super(strings[2] + id);
      this.msg = strings[0] + id + strings[1] + sql;
   }

   public String getDetail() {
      return this.msg;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 61;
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
            key = 48;
            break;
         case 1:
            key = 120;
            break;
         case 2:
            key = 107;
            break;
         case 3:
            key = 72;
            break;
         default:
            key = 61;
         }

         target[pos] = (char)(c ^ key);
      }

      // The passed array is rewritten in place, and the result is interned.
      return (new String(chars)).intern();
   }
}
