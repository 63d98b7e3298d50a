/*
 * Runs a fixed set of database update statements chosen by dialect code. apply stores the context,
 * logs a start message from the strings table and calls runUpdateSteps. Unlike Patch20020516, no
 * statement runs after the switch and services are not restarted between steps.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20020516b implements Patch {
  private ServerContext context;
  private static String[] strings;

  /**
   * With the abort flag clear, dialect 1 runs six statements and dialect 0 runs three, in the
   * order written, and any other code throws the message at index 7. With the flag set, dialect 1
   * also runs the dialect 0 statements, and then both cases reach that throw.
   */
  private void runUpdateSteps() throws Exception {
    boolean abort = PatchDbUtil.abortFlag;
    switch (DatabaseType.getDialectCode()) {
      case 1:
        new NamedStatement(strings[9]).prepare().executeUpdate2();
        new NamedStatement(strings[8]).prepare().executeUpdate2();
        new NamedStatement(strings[2]).prepare().executeUpdate2();
        new NamedStatement(strings[4]).prepare().executeUpdate2();
        new NamedStatement(strings[5]).prepare().executeUpdate2();
        new NamedStatement(strings[1]).prepare().executeUpdate2();
        if (!abort) break;
        // ** Falls through to the next case when the abort flag is set.
      case 0:
        new NamedStatement(strings[6]).prepare().executeUpdate2();
        new NamedStatement(strings[3]).prepare().executeUpdate2();
        new NamedStatement(strings[10]).prepare().executeUpdate2();
        if (!abort) break;
        // ** Falls through to the failure when the abort flag is set.
      default:
        throw new Exception(strings[7]);
    }
  }

  public void apply(ServerContext context) throws Exception {
    this.context = context;
    context.getErrorLogger().log(1, strings[0]);
    runUpdateSteps();
  }

  public void undo() {
    /** no-op. **/
  }

  static {
    strings = new String[]{
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))  ,
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
  }

  /** Simple string encryption. */
  private static char[] encodeChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) chars[0] = (char) (chars[0] ^ 1);
    return chars;
  }

  /** Simple string encryption. */
  private static String decodeString(char[] chars) {
    // Keys cycle every five characters by index, so characters 0, 5 and 10 share the first key;
    // the XORed array becomes an interned string.
    for (int i = 0, n = chars.length; i < n; i++) {
      switch (i % 5) {
        case 0: chars[i] = (char) (chars[i] ^ 25); break;
        case 1: chars[i] = (char) (chars[i] ^ 86); break;
        case 2: chars[i] = (char) (chars[i] ^ 5); break;
        case 3: chars[i] = (char) (chars[i] ^ 31); break;
        default: chars[i] = (char) (chars[i] ^ 1);
      }
    }
    return new String(chars).intern();
  }
}
