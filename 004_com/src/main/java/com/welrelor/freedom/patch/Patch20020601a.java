/*
 * Applies a schema patch in two parts after logging strings[3]. First comes a shared update,
 * strings[2], that runs on every dialect except 2. Then the switch chooses one dialect-specific
 * statement. The switch only sets sql rather than executing it, so the single execute call at the
 * end serves dialects 0 and 1, while dialect 2 leaves sql null and runs nothing more.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020601a implements DbSchemaPatch
{
  private static String[] strings = {
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer(""))
};

  public void apply(ServerContext serverContext)
    throws Exception
  {
    // Only a non-null value here is executed after the switch.
    String sql = null;
    boolean stopEarly = PatchDbUtil.stopEarly;

    serverContext.getRegistry().logMessage(1, strings[3]);

    // Runs before the switch, so for an unknown dialect this update has already been executed when
    // the exception is thrown.
    if (DatabaseDialect.getDialectCode() != 2) {
      (new SimpleUpdate(strings[2])).build().execute();
    }
    // Picks the dialect-specific statement; dialect 2 needs none
    switch (DatabaseDialect.getDialectCode()) {
    case 1:
      sql = strings[0];
      if (!stopEarly) break;
    case 0:
      sql = strings[1];
      if (!stopEarly) break;
    case 2:
      sql = null;
      if (!stopEarly) break;
    default:
      // Reached directly for any code other than 0, 1 or 2, and by fall-through only when
      // stopEarly is set.
      throw new Exception(strings[4]);
    }
    if (sql != null)
      (new SimpleUpdate(sql)).build().execute();
  }

  public void cleanup()
  {
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          cbuff[0] ^= 0x5f;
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
              case 0: ii = 124; break;
              case 1: ii = 86; break;
              case 2: ii = 78; break;
              case 3: ii = 42; break;
              default: ii = 95; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }
}
