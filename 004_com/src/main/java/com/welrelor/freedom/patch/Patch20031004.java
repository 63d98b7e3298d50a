/*
 * Runs a dialect-dependent schema update, then a query whose result decides whether two more
 * updates run, then two final updates. A row from the query sets the static rowFound flag, which
 * Patch20031004b reads when it later decides whether to store user class definitions. That patch
 * can only see the flag if this one has run earlier in the same JVM. The result set is closed
 * before the two final updates, which run whether or not a row was found. Exceptions from any
 * statement propagate out of apply.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;

public class Patch20031004
  implements com.welrelor.freedom.patch.DbSchemaPatch
{
  private static String[] strings;
  
  /**
   * Set to true by apply when the query returns a row; apply never clears it.
   */
  static boolean rowFound;
  
  /**
   * Matches the class id literal 88 that Patch20031004b passes to UserClassDatum.
   */
  static final long userClassId = 88L;
  
  static final long legacyClassId = 87L;
  
  /**
   * Runs a dialect-dependent schema update, then a query; if the query
   * returns a row, {@link #rowFound} is set (read by {@link Patch20031004b})
   * and two more updates run. Two final updates always run.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[3]);
    // Dialect 0 runs strings[5], and also strings[6] only when stopEarly is true. Every other
    // dialect runs strings[6] alone.
    if (DatabaseDialect.getDialectCode() == 0) {
      new SimpleUpdate(strings[5]).prepare().execute();
      if (PatchDbUtil.stopEarly)
        new SimpleUpdate(strings[6]).prepare().execute();
    } else {
      new SimpleUpdate(strings[6]).prepare().execute();
    }
    ResultSet rs = 
      new SimpleQuery(strings[1]).prepare().executeQuery();
    // Only the first row is checked; whether more rows exist has no effect.
    if (rs.next()) {
      rowFound = true;
      new SimpleUpdate(strings[4]).prepare().execute();
      new SimpleUpdate(strings[7]).prepare().execute();
    }
    rs.close();
    // These two updates run on every path that reaches this point, with or without a row found.
    new SimpleUpdate(strings[2]).prepare().execute();
    new SimpleUpdate(strings[0]).prepare().execute();
  }
  
  static {
    strings = new String[] {
      decrypt(toKeyedChars("")), 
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
      keyed[0] ^= 0x78;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 8 gives 8 % 5 = 3, so key 37 is used.
      switch (i % 5) {
      case 0:
        key = 48;
        break;
      case 1:
        key = 126;
        break;
      case 2:
        key = 69;
        break;
      case 3:
        key = 37;
        break;
      default:
        key = 120;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    return new String(data).intern();
  }
}
