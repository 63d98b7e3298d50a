/*
 * Records a message with code 1 in the server context's registry, then executes one update whose
 * SQL comes from the inner PatchQuery. The affected-row count is not checked, so the patch
 * completes whether zero rows or many change.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.UpdateBase;

public class Patch20010815 implements Patch {
  private static String message = xorDecode(toXorChars(""));

  public void apply(ServerContext ctx) throws Exception {
    ctx.getRegistry().record(1, message);
    PatchQuery q = new PatchQuery();
    RowCounter pq = q.prepare();
    // rowCount runs the prepared update; its result is discarded.
    pq.rowCount();
  }

  /**
   * Empty; apply does not call it.
   */
  public void doNothing() {
  }

  class PatchQuery extends UpdateBase {
    private static String sql = xorDecode(toXorChars(""));

    protected String getQuery() throws Exception {
      return sql;
    }

    private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x1a;
      return chars;
    }

    /**
     * XORs each char with the key for its position mod 5; index 6 uses 62.
     */
    private static String xorDecode(char[] chars) {
      for (int i = 0, n = chars.length; i < n; ++i) {
        int key;
        switch (i % 5) {
          case 0:
            key = 46;
            break;
          case 1:
            key = 62;
            break;
          case 2:
            key = 62;
            break;
          case 3:
            key = 110;
            break;
          default:
            key = 26;
            break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
  }

  /**
   * Flips the first char of inputs shorter than two chars with a fixed mask; longer inputs pass
   * through.
   */
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 0x3c;
    return chars;
  }

  /**
   * Position-keyed XOR with this class's own five keys; index 3 uses 80.
   */
  private static String xorDecode(char[] chars) {
    for (int i = 0, n = chars.length; i < n; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 5;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 60;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
