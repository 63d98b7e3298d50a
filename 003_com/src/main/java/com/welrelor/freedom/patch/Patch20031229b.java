/*
 * Runs one schema patch step: it logs a message through the server context's error logger, then
 * picks a group of SQL statements by the database dialect code and executes them in order through
 * NamedStatement. Dialect codes 1, 0, 4 and 3 each have their own group, and any other code
 * reaches the default branch and throws. Every statement text and message comes from the
 * encodedStrings table, which is built once when the class loads by passing each entry through
 * toXoredChars and then decodeString. PatchDbUtil.stopRequested is read once when apply starts and
 * decides whether each group ends with break.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20031229b implements DbSchemaPatch { private static String[] encodedStrings = { decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")) }; 
  public void apply(ServerContext context)
    throws Exception
  {
    // Copying the flag into a local means every break check in the switch sees the same value,
    // even if the shared field changes while statements run.
    boolean stopRequested = PatchDbUtil.stopRequested;
    context.getErrorLogger().log(1, encodedStrings[13]);
    // With the flag set, each dialect block falls through into the next ones and finally throws.
    switch (DatabaseType.getDialectCode())
    {
    case 1:
      // Statements run in the listed order; if any execute throws, the later ones in the group do
      // not run and the exception leaves apply.
      new NamedStatement(encodedStrings[9]).prepare().execute();
      new NamedStatement(encodedStrings[8]).prepare().execute();
      new NamedStatement(encodedStrings[6]).prepare().execute();
      new NamedStatement(encodedStrings[10]).prepare().execute();
      new NamedStatement(encodedStrings[5]).prepare().execute();
      if (!stopRequested)
        break;
    case 0:
      new NamedStatement(encodedStrings[7]).prepare().execute();
      new NamedStatement(encodedStrings[4]).prepare().execute();
      new NamedStatement(encodedStrings[14]).prepare().execute();
      new NamedStatement(encodedStrings[11]).prepare().execute();
      if (!stopRequested)
        break;
    case 4:
      new NamedStatement(encodedStrings[1]).prepare().execute();
      new NamedStatement(encodedStrings[15]).prepare().execute();
      new NamedStatement(encodedStrings[3]).prepare().execute();
      new NamedStatement(encodedStrings[2]).prepare().execute();
      if (!stopRequested)
        break;
    case 3:
      new NamedStatement(encodedStrings[12]).prepare().execute();
      if (!stopRequested)
        break;
    // Dialect codes other than 1, 0, 4 and 3 land here directly.
    default:
      throw new Exception(encodedStrings[0]);
    }
  }

  /**
   * Empty body, so skipping this patch runs no statements.
   */
  public void skip()
  {
  }
  // Flips the only character of a one-character string with the key's last byte.
  private static char[] toXoredChars(String string) {
    char [] chars = string.toCharArray();
    if(chars.length<2) {
      // Together with decodeString's key of 19 at index 0, a single character ends up XORed with
      // 124 ^ 19 = 111.
      chars[0] = (char)(124^ (char)chars[0] );
    }
    return chars;
  }
  // XORs each character with a five-byte repeating key.
  private static String decodeString(char [] strChars) {
    // This is the caller's array, not a copy, so the result of toXoredChars is overwritten in
    // place.
    char [] chars = strChars;
    for(int i = 0, charslen=chars.length; i<charslen; i++) {
      char c = chars[i];
      // The key repeats every five positions: index 7 gives 7 % 5 = 2, so key 66, and 'A' (65) at
      // index 0 becomes 65 ^ 19 = 82, which is 'R'.
      chars[i] = (char)(c ^ (
        (i % 5 == 0) ? 19 :
        (i % 5 == 1) ? 72 :
        (i % 5 == 2) ? 66 :
        (i % 5 == 3) ? 42 :
        124
      ));
    };
    // intern() returns the pooled instance, so equal decoded texts share one String object.
    return new String( chars ).intern();
  }
}
