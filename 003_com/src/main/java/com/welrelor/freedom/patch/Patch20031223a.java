/*
 * Runs S[1] for dialect code 0 and S[0] for every other code, logging a decoded message first.
 * With PatchDbUtil.updateWholeDb set, dialect 0 runs both statements, S[1] first.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

/**
 * Runs one schema statement for dialect code 0 and another for all other
 * dialects.
 */
public class Patch20031223a
 implements DbSchemaPatch {
  
  public void apply(ServerContext ctx) throws Exception {
    ctx.getErrorLogger().logMessageAt(1,
        S[2]);
    
    if (DatabaseType.getDialectCode() == 0) {
      new NamedStatement(S[1]).prepare().executeUpdate2();
      // The flag is read from the static field at this point, not cached at the start of apply.
      if (!PatchDbUtil.updateWholeDb)
        return;
    }
    // Runs for all dialects other than 0, and for 0 too when updateWholeDb is set.
    new NamedStatement(S[0]).prepare().executeUpdate2();
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0xd;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 0: e[i] ^= 0x64; break;
      case 4: e[i] ^= 0xd; break;
      case 2: e[i] ^= 0x56; break;
      case 3: e[i] ^= 0x53; break;
      case 1: e[i] ^= 0x3e; break;
      }
    }
    return new String(e).intern();
  }
}
