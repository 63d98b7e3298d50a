/*
 * Runs a context patch that executes one prepared update statement. It binds four parameters: an
 * int 0, two false booleans and the current time in milliseconds. The statement text comes from
 * the strings table, so the number and order of its placeholders must match the four set calls.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20051006c implements ContextPatch {
  private static String[] strings = {decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars(""))
                                    };

  public void apply(ServerContext ctx) throws Exception {
    ctx.getRegistry().log(1, strings[2] + getClass().getName() + strings[1]);

    // prepare() returns a RowCounter, which takes positional parameters and runs the statement.
    RowCounter q = new SimpleUpdate(strings[0]).prepare();
    // JDBC-style parameter positions start at 1; i++ moves to the next position after each set
    // call, so the calls bind positions 1 to 4 in the order written.
    int i = 1;
    // The time is read once, so every row the update touches gets the same timestamp.
    long now = System.currentTimeMillis();
    q.setInt(i++, 0);
    q.setBoolean(i++, false);
    q.setBoolean(i++, false);
    q.setLong(i++, now);

    // The update runs once; its row count is not read here.
    q.execute();
  }

  // single-character strings get an extra XOR before the positional pass
  private static char[] decodeChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x48);
    }
    return (chars);
  }

  // XORs each character with a key chosen by its position
  private static String decodeString(char[] sc) {
    char[] x = sc;
    for (int lx = x.length, i = 0; i < lx; i++) {

      switch (i % 5) {
        case 0:
          x[i] = (char) (x[i] ^ ':');
          break;
        case 1:
          x[i] = (char) (x[i] ^ ';');
          break;
        case 2:
          x[i] = (char) (x[i] ^ 'l');
          break;
        case 3:
          x[i] = (char) (x[i] ^ '\'');
          break;
        default:
         x[i] = (char) (x[i] ^ 0x48);
      }
    }
    return new String(x).intern();

  }
}
