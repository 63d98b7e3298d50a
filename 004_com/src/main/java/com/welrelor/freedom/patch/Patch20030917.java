/*
 * Runs one schema update after logging a start message, with both strings taken from the table the
 * static block fills. Unlike the file-rewriting patches, nothing here catches errors. Any
 * exception from prepare or execute propagates out of apply to whatever runs the patch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.AbstractLogger;

public class Patch20030917
  implements com.welrelor.freedom.patch.Patch
{
  /**
   * Index 0 is the log message and index 1 the update statement text.
   */
  private static String[] strings;
  
  /**
   * Runs a single schema update.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[0]);
    // Prepares and executes the statement in a single chain; a failure here ends apply with that
    // exception.
    new SimpleUpdate(strings[1]).prepare().execute();
  }
  
  static {
    strings = new String[] {
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")) };
  }
  
  private static char[] toKeyedChars(String binstring) {
    char[] keyed = binstring.toCharArray();
    if (keyed.length < 2)
      keyed[0] ^= 0x1D;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 9 gives 9 % 5 = 4, so the default key 29 is used.
      switch (i % 5) {
      case 0:
        key = 82;
        break;
      case 1:
        key = 79;
        break;
      case 2:
        key = 68;
        break;
      case 3:
        key = 90;
        break;
      default:
        key = 29;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    return new String(data).intern();
  }
}
