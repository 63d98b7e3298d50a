/*
 * Logs a fixed message with code 1, then executes one update statement without parameters. Both
 * texts are set during class initialization, and the inner PatchQuery only returns its SQL for
 * NamedStatementBase to prepare.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatementBase;

public class Patch20010815 implements Patch {

  public void apply(ServerContext context) throws Exception {

    context.getErrorLogger().log(1, logMessage);

    PatchQuery query = new PatchQuery();

    query.prepare().executeUpdate();
  }

  /**
   * Empty method that apply never calls.
   */
  public void noOp() { }

  private static char[] decodeChars(String param) {

    char[] cArray = param.toCharArray();

    if (cArray.length < 2) {

      cArray[0] = (char)(cArray[0] ^ 77);
    }

    return cArray;
  }

  /**
   * Each char is XORed with a key chosen by index modulo 5, and the interned string is returned.
   */
  private static String decode(char[] cArray) {

    for (int i = 0, len = cArray.length; i < len; i++) {

      switch(i % 5) {

        case  0: cArray[i] = (char)(cArray[i] ^ '\013'); break;
        case  1: cArray[i] = (char)(cArray[i] ^ '^');  break;
        case  2: cArray[i] = (char)(cArray[i] ^ '\007'); break;
        case  3: cArray[i] = (char)(cArray[i] ^ 'c');  break;
        default: cArray[i] = (char)(cArray[i] ^ 'M');  break;
      }
    }

    return new String(cArray).intern();
  }

  private static String logMessage = decode(decodeChars(""));

  /**
   * apply prepares and executes this statement once, discarding the update count.
   */
  class PatchQuery extends NamedStatementBase {

    private static String sql = decodeString(decodeChars(""));

    @Override
    protected String getSql() throws Exception {
      return sql;
    }

    private static char[] decodeChars(String param) {

      char[] cArray = param.toCharArray();

      if (cArray.length < 2) {

        cArray[0] = (char)(cArray[0] ^ 100);
      }

      return cArray;
    }

    private static String decodeString(char[] cArray) {

      for (int i = 0, len = cArray.length; i < len; i++) {

        switch(i % 5) {

          case  0: cArray[i] = (char)(cArray[i] ^ 'k');  break;
          case  1: cArray[i] = (char)(cArray[i] ^ '#');  break;
          case  2: cArray[i] = (char)(cArray[i] ^ 'W');  break;
          case  3: cArray[i] = (char)(cArray[i] ^ 'W');  break;
          default: cArray[i] = (char)(cArray[i] ^ 'd');  break;
        }
      }

      return new String(cArray).intern();
    }
  }
}
