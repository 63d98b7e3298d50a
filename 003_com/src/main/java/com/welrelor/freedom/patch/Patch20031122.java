/*
 * Applies schema changes through named statements chosen by the DatabaseType dialect code. For
 * dialects other than 0 and 1 it then runs a query and executes an update statement once per
 * returned id, printing a dot for each. Setting PatchDbUtil.updateWholeDb makes the
 * dialect-specific steps run for every dialect and stops the per-id loop after its first row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

/**
 * Runs a set of dialect-dependent schema statements, then runs an update
 * statement for every id returned by a query.
 */
public class Patch20031122
 implements DbSchemaPatch {
  
  public void apply(ServerContext ctx) throws Exception {
    boolean updateWholeDb = PatchDbUtil.updateWholeDb;
    
    ctx.getErrorLogger().logMessageAt(1,
        S[6]);
    
    // Labeled block: dialect 0 runs S[2] instead of S[0]; with updateWholeDb set it runs both,
    // S[2] first.
    dialect: {
      if (DatabaseType.getDialectCode() == 0) {
        new NamedStatement(S[2]).prepare().executeUpdate2();
        if (!updateWholeDb)
          break dialect;
      }
      new NamedStatement(S[0]).prepare().executeUpdate2();
    }
    // Runs for every dialect, after the dialect block.
    new NamedStatement(S[3]).prepare().executeUpdate2();
    
    // Dialects 0 and 1 end here after S[5]; the id-by-id update below runs only for other
    // dialects, unless updateWholeDb is set.
    if (DatabaseType.getDialectCode() == 0 || DatabaseType.getDialectCode() == 1) {
      new NamedStatement(S[5]).prepare().executeUpdate2();
      if (!updateWholeDb)
        return;
    }
    
    ResultSet rs = new SqlStatement(S[1]).prepare().executeQuery();
    // One NamedStatement is reused, and prepare() is called for each row before the id is bound as
    // parameter 1.
    NamedStatement updStmt = new NamedStatement(S[4]);
    
    // Column 1 of each row holds the id; the dots form one progress line that the println after
    // the loop ends.
    while (rs.next()) {
      long resID = rs.getLong(1);
      
      UpdateBinding b = updStmt.prepare();
      b.setLong(1, resID);
      b.executeUpdate2();
      
      System.out.print('.');
      
      if (updateWholeDb)
        break;
    }
    
    System.out.println();
    rs.close();
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x1e;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 2: e[i] ^= 0x32; break;
      case 3: e[i] ^= 0x20; break;
      case 4: e[i] ^= 0x1e; break;
      case 0: e[i] ^= 0x4; break;
      case 1: e[i] ^= 0x5a; break;
      }
    }
    return new String(e).intern();
  }
}
