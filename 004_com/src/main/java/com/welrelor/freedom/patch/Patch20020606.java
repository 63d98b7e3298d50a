/*
 * Applies a schema patch that logs strings[0] and then executes four SQL updates chosen by the
 * database dialect code, with one block each for dialects 0, 1 and 2. Statements within a block
 * run in the order written, and an exception from any execute call stops the rest of the block.
 * Any other dialect code raises an exception whose message ends with that code.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020606 implements DbSchemaPatch
{
  /**
   * Fourteen entries, decoded once at class load: index 0 is the log text, index 10 the error
   * prefix, and the other twelve are update statements.
   */
  private static String[] strings = {
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer(""))
};

  public void apply(ServerContext serverContext)
    throws Exception
  {
    // Read once so all three break tests agree.
    boolean stopEarly = PatchDbUtil.stopEarly;

    serverContext.getRegistry().logMessage(1, strings[0]);
    // With stopEarly set, each dialect's steps fall through into the next ones and end in the failure
    switch (DatabaseDialect.getDialectCode()) {
    case 0:
      (new SimpleUpdate(strings[8])).build().execute();
      (new SimpleUpdate(strings[5])).build().execute();
      (new SimpleUpdate(strings[11])).build().execute();
      (new SimpleUpdate(strings[13])).build().execute();
      if (!stopEarly) break;
    case 1:
      (new SimpleUpdate(strings[12])).build().execute();
      (new SimpleUpdate(strings[7])).build().execute();
      (new SimpleUpdate(strings[9])).build().execute();
      (new SimpleUpdate(strings[1])).build().execute();
      if (!stopEarly) break;
    case 2:
      (new SimpleUpdate(strings[4])).build().execute();
      (new SimpleUpdate(strings[3])).build().execute();
      (new SimpleUpdate(strings[6])).build().execute();
      (new SimpleUpdate(strings[2])).build().execute();
      if (!stopEarly) break;
    default:
      // The dialect code is read again here and appended to strings[10], so for code 5 the message
      // is strings[10] followed by "5".
      throw new Exception(new StringBuffer().append(strings[10]).append(DatabaseDialect.getDialectCode()).toString());
    }
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          cbuff[0] ^= 0x41;
      }
      return cbuff;
  }

  // Decodes a string constant with a repeating five-value XOR key
  static private String xorToString(final char[] b) {
      for (int i=0,length=b.length;i<length;i++) {
          final char c = b[i];
          // Position 12 selects key 12 % 5 = 2, which is 51.
          final int ci = i % 5;
          int ii;
          switch (ci) {
              case 0: ii = 35; break;
              case 1: ii = 18; break;
              case 2: ii = 51; break;
              case 3: ii = 28; break;
              default: ii = 65; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }
}
