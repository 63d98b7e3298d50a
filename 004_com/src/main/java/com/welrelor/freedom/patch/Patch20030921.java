/*
 * Runs schema updates chosen by the database dialect code, through a switch whose cases fall into
 * one another when PatchDbUtil.stopEarly is true. With the flag false, code 3 runs three updates,
 * code 0 and code 1 each run one, code 2 throws an exception and any other code returns at once.
 * With the flag true, each case goes on into the next after its own updates. Codes 3, 0 and 1
 * therefore keep running later cases until case 2 throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.AbstractLogger;

public class Patch20030921
  implements com.welrelor.freedom.patch.DbSchemaPatch
{
  private static String[] strings;
  
  /**
   * Runs the schema updates for the current database dialect. Dialect code 2
   * ends in an exception; unknown codes do nothing.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    // Read once so that every case sees the same value during this call.
    boolean stopEarly = PatchDbUtil.stopEarly;
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[4]);
    // Example with stopEarly true and code 3: strings 3, 0 and 5 run, then 6, then 2, and then the
    // exception below is thrown.
    switch (DatabaseDialect.getDialectCode()) {
    case 3: 
      new SimpleUpdate(strings[3]).prepare().execute();
      new SimpleUpdate(strings[0]).prepare().execute();
      new SimpleUpdate(strings[5]).prepare().execute();
      if (!stopEarly) return;
      // falls through
    case 0: 
      new SimpleUpdate(strings[6]).prepare().execute();
      if (!stopEarly) return;
      // falls through
    case 1: 
      new SimpleUpdate(strings[2]).prepare().execute();
      if (!stopEarly) return;
      // falls through
    case 2: 
      // Reached directly for code 2, or by fall-through from codes 3, 0 and 1 when stopEarly is
      // true.
      throw new Exception(strings[1]);
    default: 
      return;
    }
  }
  
  static {
    strings = new String[] {
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")) };
  }
  
  private static char[] toKeyedChars(String binstring) {
    char[] keyed = binstring.toCharArray();
    if (keyed.length < 2)
      keyed[0] ^= 0x26;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 6 gives 6 % 5 = 1, so key 93 is used.
      switch (i % 5) {
      case 0:
        key = 113;
        break;
      case 1:
        key = 93;
        break;
      case 2:
        key = 48;
        break;
      case 3:
        key = 10;
        break;
      default:
        key = 38;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    return new String(data).intern();
  }
}
