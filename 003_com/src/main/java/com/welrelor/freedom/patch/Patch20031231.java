/*
 * Applies one schema patch to eleven field names taken from encodedStrings, logging a message
 * first. For each name it builds a statement by placing the name between a prefix and a suffix
 * string, then executes it. Dialect code 0 uses entries 9 and 8 as prefix and suffix, and every
 * other dialect uses entries 7 and 5. PatchDbUtil.stopRequested, read once at the start, changes
 * the loop: with it set, a dialect-0 name also gets the second statement form, and the loop ends
 * after the first name.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20031231 implements DbSchemaPatch, ContactFields { private static String[] encodedStrings = { decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")) }; 
  public void apply(ServerContext context)
    throws Exception
  {
    boolean stopRequested = PatchDbUtil.stopRequested;
    context.getErrorLogger().log(1, encodedStrings[3]);
    // Names are handled in this array order, and an exception from any execute ends the loop
    // before the later names.
    String[] fieldNames = { encodedStrings[14], encodedStrings[15], encodedStrings[1], encodedStrings[6], encodedStrings[11], encodedStrings[4], encodedStrings[12], encodedStrings[2], encodedStrings[10], encodedStrings[13], encodedStrings[0] };
    for (int i = 0; i < fieldNames.length; ++i)
    {
      // The dialect is asked for again on every pass instead of once before the loop.
      if (DatabaseType.getDialectCode() == 0)
      {
        new NamedStatement(encodedStrings[9] + fieldNames[i] + encodedStrings[8]).prepare().execute();
        if (!stopRequested)
          continue;
      }
      // Reached for non-zero dialects, and for dialect 0 only when the stop flag is set.
      new NamedStatement(encodedStrings[7] + fieldNames[i] + encodedStrings[5]).prepare().execute();
      if (stopRequested)
        break;
    }
  }
  // Flips the only character of a one-character string with the key's last byte.
  private static char[] toXoredChars(String string) {
    char [] chars = string.toCharArray();
    if(chars.length<2) {
      // With decodeString's index-0 key of 42, a single character is XORed with 5 ^ 42 = 47
      // overall.
      chars[0] = (char)(5^ (char)chars[0] );
    }
    return chars;
  }
  // XORs each character with a five-byte repeating key.
  private static String decodeString(char [] strChars) {
    char [] chars = strChars;
    for(int i = 0, charslen=chars.length; i<charslen; i++) {
      char c = chars[i];
      // For example, index 6 gives 6 % 5 = 1, so the key is 110.
      chars[i] = (char)(c ^ (
        (i % 5 == 0) ? 42 :
        (i % 5 == 1) ? 110 :
        (i % 5 == 2) ? 90 :
        (i % 5 == 3) ? 67 :
        5
      ));
    };
    // Interning makes equal decoded texts share one String instance.
    return new String( chars ).intern();
  }
}
