/*
 * Applies one schema change for the active database dialect. apply writes an entry to the
 * context's registry, then picks a single statement by dialect code and runs it as a SimpleUpdate
 * that is prepared and then executed. The statement texts sit in a static array that toCharBuffer
 * and decrypt fill at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20020925 implements DbSchemaPatch {

  // -------------------------------------------------------------------------
  // Static variables
  // -------------------------------------------------------------------------
  private static String[] strings = {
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
  public Patch20020925() {
  }

  // -------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------
  public void rollback() {
  }

  public void apply(ServerContext  db) throws Exception {
    // When this flag from PatchDbUtil is false, each case returns after its own statement. When it
    // is true, control runs on into the later cases, executes their statements too, and ends at
    // the default throw.
    boolean fallThrough = PatchDbUtil.stopEarly;
    // The entry is recorded before the dialect is checked, so it is written even when apply goes
    // on to throw for an unknown dialect.
    db.getRegistry().record(1, strings[2]);
    // Runs the statement for the current database dialect; unknown dialects are rejected.
    switch (DatabaseDialect.getDialectCode()) {
      case  1:
        // prepare() is chained before execute(), and an exception from either one propagates out
        // of apply unchanged.
        new SimpleUpdate(strings[3]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      case  0:
        new SimpleUpdate(strings[4]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      case  2:
        new SimpleUpdate(strings[0]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      default:
        throw new Exception(strings[1]);
    }
  }

  /**
   * Arrays shorter than two characters get their first character XORed with the key that decrypt
   * uses at positions 4, 9, 14 and so on, before decrypt applies its own position-0 key.
   */
  private static char[] toCharBuffer(String aString) {
    char[] chars = aString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x9;
    }
    return chars;
  }

  /**
   * Works in place on the caller's array, because buffer aliases encrypted. Each character is
   * XORed with one of five keys picked by index modulo 5; index 7, for example, gives 7 % 5 = 2
   * and so the third key. The result is interned, so equal texts share one instance.
   */
  private static String decrypt(char[] encrypted) {
    int capacity = encrypted.length;
    char[] buffer = encrypted;
    int next = 0;
    while (capacity > next) {
      switch (next % 5) {
        case  0:
          buffer[next] ^= 0x32;
          break;
        case  1:
          buffer[next] ^= 0x67;
          break;
        case  2:
          buffer[next] ^= 0x35;
          break;
        case  3:
          buffer[next] ^= 0x7e;
          break;
        default:
          buffer[next] ^= 0x9;
          break;
      }
      capacity = capacity;
      ++next;;
    }
    return new String(buffer).intern();
  }
}
