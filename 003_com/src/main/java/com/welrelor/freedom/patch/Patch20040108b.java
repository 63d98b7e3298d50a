/*
 * Logs entry 1, then executes entry 2 for dialect code 1 and entry 0 for all other dialects. When
 * PatchDbUtil.stopRequested is set, dialect 1 runs entry 2 and then entry 0 as well.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20040108b implements DbSchemaPatch { private static String[] encodedStrings = { decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")) }; 
  public void apply(ServerContext context)
    throws Exception
  {
    context.getErrorLogger().log(1, encodedStrings[1]);
    if (DatabaseType.getDialectCode() == 1)
    {
      new NamedStatement(encodedStrings[2]).prepare().execute();
      // The flag is read directly at this point, so its value after the first statement decides
      // whether the second one runs.
      if (!PatchDbUtil.stopRequested)
        return;
    }
    // Reached for every dialect other than 1, and for dialect 1 only when the stop flag is set.
    new NamedStatement(encodedStrings[0]).prepare().execute();
  }
  // Flips the only character of a one-character string with the key's last byte.
  private static char[] toXoredChars(String string) {
    char [] chars = string.toCharArray();
    if(chars.length<2) {
      // For a one-character string the net key is 109 ^ 26 = 119.
      chars[0] = (char)(109^ (char)chars[0] );
    }
    return chars;
  }
  // XORs each character with a five-byte repeating key.
  private static String decodeString(char [] strChars) {
    char [] chars = strChars;
    for(int i = 0, charslen=chars.length; i<charslen; i++) {
      char c = chars[i];
      // Indexes 1 and 2 share the key 95, so two neighbouring characters are changed by the same
      // value.
      chars[i] = (char)(c ^ (
        (i % 5 == 0) ? 26 :
        (i % 5 == 1) ? 95 :
        (i % 5 == 2) ? 95 :
        (i % 5 == 3) ? 69 :
        109
      ));
    };
    // Interning makes equal decoded texts share one String instance.
    return new String( chars ).intern();
  }
}
