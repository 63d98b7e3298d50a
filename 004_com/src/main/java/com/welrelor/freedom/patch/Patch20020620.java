/*
 * Copies a value found by a lookup into a second statement. apply runs query strings[4] with
 * strings[1] as its only parameter. If a row comes back, the long in its first column is bound as
 * text after strings[6] to update strings[0], and update strings[2] runs next. If no row comes
 * back, only strings[5] is logged and no update runs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.core.sql.PreparedQuery;
import com.welrelor.core.sql.PreparedUpdate;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;

public class Patch20020620
  implements Patch
{
  private static String[] strings = {
    xorToString(toCharBuffer("")),     xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer(""))
};
  
  public void apply(ServerContext serverContext) throws Exception {
    AbstractLogger sc = serverContext.getRegistry();
    sc.logMessage(1, strings[3]);
    PreparedQuery ds = new SimpleQuery(strings[4]).build();
    ds.setString(1, strings[1]);
    ResultSet rs = ds.queryResults();
    // The result set is closed on both branches before any further statement runs.
    if (!rs.next()) {
      sc.logMessage(1, strings[5]);
      rs.close();
    } else {
      // Read before close, because a closed result set can no longer return column values.
      long value = rs.getLong(1);
      rs.close();
      PreparedUpdate update = new SimpleUpdate(strings[0]).build();
      update.setString(1, strings[6]);
      // The long is bound as a string, so a value of 42 is sent as "42" in the second parameter.
      update.setString(2, Long.toString(value));
      update.execute();
      new SimpleUpdate(strings[2]).build().execute();
    }
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          cbuff[0] ^= 0x6c;
      }
      return cbuff;
  }

  // Decodes a string constant with a repeating five-value XOR key
  static private String xorToString(final char[] b) {
      for (int i=0,length=b.length;i<length;i++) {
          final char c = b[i];
          final int ci = i % 5;
          int ii;
          switch (ci) {
              // Index 5 wraps to 5 % 5 = 0 and reuses key 23.
              case 0: ii = 23; break;
              case 1: ii = 44; break;
              case 2: ii = 104; break;
              case 3: ii = 102; break;
              default: ii = 108; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }
}
