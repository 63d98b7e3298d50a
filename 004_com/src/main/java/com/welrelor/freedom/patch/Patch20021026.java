/*
 * Applies a schema change in two steps. After recording an entry in the context's registry, apply
 * runs one statement chosen by the active database dialect, then one statement common to all
 * dialects, each as a SimpleUpdate that is prepared and executed. The statement texts come from a
 * static array filled at class load by passing each literal through toCharBuffer and decrypt.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20021026 implements DbSchemaPatch {

  // -------------------------------------------------------------------------
  // Static variables
  // -------------------------------------------------------------------------
  private static String[] strings = {
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer(""))};

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public Patch20021026() {
  }

  // -------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------
  public void rollback() {
  }

  public void apply(ServerContext  db) throws Exception {
    // When the flag is false, each case breaks after its own statement, so the common statement
    // below still runs. When it is true, control falls through the later cases into the default
    // throw, and the common statement is never reached.
    boolean fallThrough = PatchDbUtil.stopEarly;
    // The entry is recorded before the switch, so it exists even if the dialect is rejected.
    db.getRegistry().record(1, strings[1]);
    // Runs the dialect specific statement, then the statement common to all dialects.
    switch (DatabaseDialect.getDialectCode()) {
      case  1:
        new SimpleUpdate(strings[3]).prepare().execute();
        if (!fallThrough) {
          break;
        }
      case  0:
        new SimpleUpdate(strings[5]).prepare().execute();
        if (!fallThrough) {
          break;
        }
      case  2:
        new SimpleUpdate(strings[2]).prepare().execute();
        if (!fallThrough) {
          break;
        }
      default:
        // An unrecognised dialect code aborts apply here, before the common statement runs.
        throw new Exception(strings[0]);
    }
    // This line is reached only through a break, so the dialect-specific statement has already
    // executed successfully when this one runs.
    new SimpleUpdate(strings[4]).prepare().execute();
    
  }

  /**
   * For inputs shorter than two characters, the first character is XORed with the key that decrypt
   * applies at every fifth position from index 4.
   */
  private static char[] toCharBuffer(String aString) {
    char[] chars = aString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x67;
    }
    return chars;
  }

  /**
   * XORs the array in place, cycling through five keys by index modulo 5; index 12, for example,
   * gives 12 % 5 = 2 and so the third key. The returned string is interned, so repeated equal
   * texts resolve to one shared instance.
   */
  private static String decrypt(char[] encrypted) {
    int capacity = encrypted.length;
    char[] buffer = encrypted;
    int next = 0;
    while (capacity > next) {
      switch (next % 5) {
        case  0:
          buffer[next] ^= 0x23;
          break;
        case  1:
          buffer[next] ^= 0x4e;
          break;
        case  2:
          buffer[next] ^= 0x1c;
          break;
        case  3:
          buffer[next] ^= 0x6a;
          break;
        default:
          buffer[next] ^= 0x67;
          break;
      }
      capacity = capacity;
      ++next;;
    }
    return new String(buffer).intern();
  }
}
