/*
 * Applies a multi-statement schema change for the active database dialect. apply keeps the context
 * in a field, records a registry entry, and then delegates to applyPatchSteps. applyPatchSteps
 * runs the dialect's statements one by one as SimpleUpdates, each prepared and then executed: four
 * for code 1, three for code 0 and two for code 2, with any other code throwing. A static array,
 * built at class load through toCharBuffer and decrypt, supplies every statement text by index.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20021029a implements DbSchemaPatch {

  // -------------------------------------------------------------------------
  // Static variables
  // -------------------------------------------------------------------------
  private static String[] strings = {
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
  decrypt(toCharBuffer("")),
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
  public Patch20021029a() {
  }

  // -------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------
  public void rollback() {
  }

  public void apply(ServerContext  database) throws Exception {
    this.database = database;
    // The entry is recorded before applyPatchSteps, so it stays in the registry even if the
    // dialect check or a statement later throws.
    database.getRegistry().record(1, strings[0]);
    applyPatchSteps();
  }

  private void applyPatchSteps() throws Exception {
    // When the flag is false, each case returns once its statements finish. When it is true,
    // control runs on through the later cases and ends in the default exception.
    boolean fallThrough = PatchDbUtil.stopEarly;
    // Runs the statements for the current database dialect; unknown dialects are rejected.
    switch (DatabaseDialect.getDialectCode()) {
      case  1:
        // The order here is significant only in that each statement completes before the next is
        // built. A failure stops the remaining statements of this case, and the earlier ones are
        // not reverted by this method.
        new SimpleUpdate(strings[8]).prepare().execute();
        new SimpleUpdate(strings[7]).prepare().execute();
        new SimpleUpdate(strings[2]).prepare().execute();
        new SimpleUpdate(strings[5]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      case  0:
        new SimpleUpdate(strings[4]).prepare().execute();
        new SimpleUpdate(strings[10]).prepare().execute();
        new SimpleUpdate(strings[3]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      case  2:
        new SimpleUpdate(strings[9]).prepare().execute();
        new SimpleUpdate(strings[6]).prepare().execute();
        if (!fallThrough) {
          return;
        }
      default:
        // Thrown for any dialect code outside 0, 1 and 2, and also after fall-through when the
        // flag is true.
        throw new Exception(strings[1]);
    }
  }

  private ServerContext database;

  /**
   * For arrays shorter than two characters, the first character is XORed with the key that decrypt
   * uses at positions 4, 9, 14 and onward, before decrypt applies its index-0 key.
   */
  private static char[] toCharBuffer(String aString) {
    char[] chars = aString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xf;
    }
    return chars;
  }

  /**
   * Rewrites the caller's array in place, XORing each character with the key picked by index
   * modulo 5; index 6, for example, gives 6 % 5 = 1 and so the second key. The string is interned,
   * so identical texts across lookups share one instance.
   */
  private static String decrypt(char[] encrypted) {
    int capacity = encrypted.length;
    char[] buffer = encrypted;
    int next = 0;
    while (capacity > next) {
      switch (next % 5) {
        case  0:
          buffer[next] ^= 0x2d;
          break;
        case  1:
          buffer[next] ^= 0x6e;
          break;
        case  2:
          buffer[next] ^= 0x77;
          break;
        case  3:
          buffer[next] ^= 0x3;
          break;
        default:
          buffer[next] ^= 0xf;
          break;
      }
      capacity = capacity;
      ++next;;
    }
    return new String(buffer).intern();
  }
}
