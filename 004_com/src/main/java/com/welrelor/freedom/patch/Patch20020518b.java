/*
 * Applies a dialect-specific database patch. apply logs a message through the server registry and
 * stores the context, then runSteps runs a series of SQL updates whose text comes from the strings
 * table. The table is built once when the class loads, with each entry passed through toCharBuffer
 * and then xorToString, so every statement is ready before apply is first called. Which steps run
 * depends on DatabaseDialect.getDialectCode() and the shared PatchDbUtil.stopEarly flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020518b
  implements Patch
{
  private ServerContext context;
  /**
   * The methods below use these indexes out of order, so reordering or removing entries changes
   * which text each step uses.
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
    xorToString(toCharBuffer(""))
};
  
  private void runSteps()
    throws Exception
  {
    // Read once into a local so every break test in the switch sees the same value.
    boolean stopEarly = PatchDbUtil.stopEarly;

    // Dialect 1 falls through into the dialect 0 steps, then into the failure, when stopEarly is set
    switch (DatabaseDialect.getDialectCode()) {
    case 1:
      new SimpleUpdate(strings[9]).build().execute();
      new SimpleUpdate(strings[2]);
      new SimpleUpdate(strings[12]);
      new SimpleUpdate(strings[6]).build().execute();
      new SimpleUpdate(strings[3]).build().execute();
      new SimpleUpdate(strings[1]).build().execute();
      new SimpleUpdate(strings[4]).build().execute();
      new SimpleUpdate(strings[8]).build().execute();
      if (!stopEarly) break;
    case 0:
      new SimpleUpdate(strings[7]).build().execute();
      new SimpleUpdate(strings[11]).build().execute();
      new SimpleUpdate(strings[10]).build().execute();
      if (!stopEarly) break;
    default:
      // Reached directly for any dialect code other than 0 or 1, and from those cases only by
      // fall-through when stopEarly is set.
      throw new Exception(strings[5]);
    }
  }
  
  public void apply(ServerContext serverContext)
    throws Exception
  {
    this.context = serverContext;
    serverContext.getRegistry().logMessage(1, strings[0]);
    runSteps();
  }
  
  public void cleanup()
  {
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          // A one-character input is XORed here with 0x76 and then again with key 70 in
          // xorToString, because its character sits at index 0.
          cbuff[0] ^= 0x76;
      }
      return cbuff;
  }

  // Decodes a string constant with a repeating five-value XOR key
  static private String xorToString(final char[] b) {
      for (int i=0,length=b.length;i<length;i++) {
          final char c = b[i];
          // The key cycles by position: index 7 gives 7 % 5 = 2, which selects key 9.
          final int ci = i % 5;
          int ii;
          switch (ci) {
              case 0: ii = 70; break;
              case 1: ii = 83; break;
              case 2: ii = 9; break;
              case 3: ii = 79; break;
              default: ii = 118; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }
}
