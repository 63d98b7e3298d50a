/*
 * Logs one decoded message through the server registry and makes no database change. The message
 * is decoded once at class load, and apply also stores the given context in a field.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20020801 implements Patch
{
  private ServerContext context;
  private static String message = xorToString(toCharBuffer(""));
  
  public void apply(ServerContext serverContext) throws Exception
  {
    this.context = serverContext;
    serverContext.getRegistry().logMessage(1, message);
  }
  
  public void cleanup()
  {
  }

  // Prepares an encoded string constant for decoding
  static private char[] toCharBuffer(String buffer) {
      char[] cbuff = buffer.toCharArray();
      if (cbuff.length < 2) {
          // A one-character input is XORed here with 0x62 and then again with key 57 in
          // xorToString, because its character sits at index 0.
          cbuff[0] ^= 0x62;
      }
      return cbuff;
  }

  // Decodes a string constant with a repeating five-value XOR key
  static private String xorToString(final char[] b) {
      for (int i=0,length=b.length;i<length;i++) {
          final char c = b[i];
          // Index 3 gives 3 % 5 = 3 and key 5.
          final int ci = i % 5;
          int ii;
          switch (ci) {
              case 0: ii = 57; break;
              case 1: ii = 77; break;
              case 2: ii = 68; break;
              case 3: ii = 5; break;
              default: ii = 98; break;
          }
          b[i] = (char)(ii^c);
      }
      return new String(b).intern();
  }

  private class FSData {
    String path;
    long size;
  }
}
