/*
 * Runs a per-field statement for five field names taken from encodedStrings, after logging a
 * message. Each statement is a prefix, the field name and entry 1 as the suffix. Dialect code 0
 * uses entry 0 as the prefix, and every other dialect uses entry 4. If PatchDbUtil.stopRequested
 * is set when apply starts, a dialect-0 field also gets the entry-4 statement, and the loop stops
 * after the first field.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040102 implements DbSchemaPatch, ContactFields { private static String[] encodedStrings = { decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")) }; 
  public void apply(ServerContext context)
    throws Exception
  {
    boolean stopRequested = PatchDbUtil.stopRequested;
    context.getErrorLogger().log(1, encodedStrings[7]);
    String[] fieldNames = { encodedStrings[3], encodedStrings[8], encodedStrings[2], encodedStrings[6], encodedStrings[5] };
    for (int i = 0; i < fieldNames.length; ++i)
    {
      if (DatabaseType.getDialectCode() == 0)
      {
        // Entry 1 closes both statement forms, so only the prefix depends on the dialect.
        new NamedStatement(encodedStrings[0] + fieldNames[i] + encodedStrings[1]).prepare().execute();
        if (!stopRequested)
          continue;
      }
      // Reached for non-zero dialects, and for dialect 0 only when the stop flag is set.
      new NamedStatement(encodedStrings[4] + fieldNames[i] + encodedStrings[1]).prepare().execute();
      if (stopRequested)
        break;
    }
  }
  // Flips the only character of a one-character string with the key's last byte.
  private static char[] toXoredChars(String string) {
    char [] chars = string.toCharArray();
    if(chars.length<2) {
      // For a one-character string the net key is 52 ^ 47 = 27.
      chars[0] = (char)(52^ (char)chars[0] );
    }
    return chars;
  }
  // XORs each character with a five-byte repeating key.
  private static String decodeString(char [] strChars) {
    char [] chars = strChars;
    for(int i = 0, charslen=chars.length; i<charslen; i++) {
      char c = chars[i];
      // Index 3 gives key 108, and index 8 gives 8 % 5 = 3, so also 108.
      chars[i] = (char)(c ^ (
        (i % 5 == 0) ? 47 :
        (i % 5 == 1) ? 43 :
        (i % 5 == 2) ? 6 :
        (i % 5 == 3) ? 108 :
        52
      ));
    };
    // Interning makes equal decoded texts share one String instance.
    return new String( chars ).intern();
  }
}
