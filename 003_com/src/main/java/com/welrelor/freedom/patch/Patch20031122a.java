/*
 * Runs one schema statement chosen by the DatabaseType dialect code after logging a decoded
 * message. Codes 1, 3 and 4 use S[3], code 0 uses S[0], and any other code throws an Exception
 * carrying S[1].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

/**
 * Runs a dialect-specific schema statement; an unsupported dialect causes
 * an exception.
 */
public class Patch20031122a
 implements DbSchemaPatch {
  
  public void apply(ServerContext ctx) throws Exception {
    boolean updateWholeDb = PatchDbUtil.updateWholeDb;
    
    ctx.getErrorLogger().logMessageAt(1,
        S[2]);
    
    // The cases have no break: with updateWholeDb false each returns after its statement, but with
    // it true control falls through every later case, so code 1 runs S[3] three times, then S[0],
    // then reaches the throw.
    switch (DatabaseType.getDialectCode()) {
    case 1:
      new NamedStatement(S[3]).prepare().executeUpdate2();
      if (!updateWholeDb)
        return;
    case 3:
      new NamedStatement(S[3]).prepare().executeUpdate2();
      if (!updateWholeDb)
        return;
    case 4:
      new NamedStatement(S[3]).prepare().executeUpdate2();
      if (!updateWholeDb)
        return;
    case 0:
      new NamedStatement(S[0]).prepare().executeUpdate2();
      if (!updateWholeDb)
        return;
    // Reached directly by unknown codes, and by fall-through from every case when updateWholeDb is
    // set.
    default:
      throw new Exception(S[1]);
    }
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x48;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 0: e[i] ^= 0x7d; break;
      case 3: e[i] ^= 0xf; break;
      case 2: e[i] ^= 0x26; break;
      case 4: e[i] ^= 0x48; break;
      case 1: e[i] ^= 0x17; break;
      }
    }
    return new String(e).intern();
  }
}
