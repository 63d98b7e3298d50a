/*
 * Applies a one-statement patch: apply logs strings[0] through the server registry and then
 * executes strings[1] as a single SQL update, with no dialect check. Both strings are decoded once
 * at class load, with each constant passed through toCharBuffer and then xorToString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020601 implements Patch
{
  private static String[] strings = {
    xorToString(toCharBuffer("")), 
    xorToString(toCharBuffer(""))
  };

  public void apply(ServerContext serverContext)
    throws Exception
  {
    serverContext.getRegistry().logMessage(1, strings[0]);
    (new SimpleUpdate(strings[1])).build().execute();
  }
  
  public void cleanup()
  {
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          cbuff[0] ^= 0x15;
      }
      return cbuff;
  }

  // Decodes a string constant with a repeating five-value XOR key
  static private String xorToString(final char[] b) {
      for (int i=0,length=b.length;i<length;i++) {
          final char c = b[i];
          // Keys repeat every five characters, so index 6 maps to 6 % 5 = 1 and key 45.
          final int ci = i % 5;
          int ii;
          switch (ci) {
              case 0: ii = 49; break;
              case 1: ii = 45; break;
              case 2: ii = 25; break;
              case 3: ii = 88; break;
              default: ii = 21; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }
}
