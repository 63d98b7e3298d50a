/*
 * Runs one database schema patch: it logs a line naming this class, then hands
 * PatchDbUtil.modifyColumns one table name and a single boolean column definition. All names come
 * from the strings table, which is built once when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051006 implements DbSchemaPatch {
    /**
     * Filled during class initialisation, before apply can run; apply reads entries by index, so
     * their order must be kept.
     */
    private static String[] strings = {decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars(""))
                                      };

    public void apply(ServerContext ctx) throws Exception {
        // The log text is the class name between two table entries, so each patch's log line can
        // be told apart.
        ctx.getRegistry().log(1, strings[2] + getClass().getName() + strings[0]);

        PatchDbUtil.modifyColumns(
            strings[1],
            new TableColumnDefinition[] {new TableColumnDefinition(strings[3], TableColumnDefinition.typeBoolean)});
    }

    // single-character strings get an extra XOR before the positional pass
    private static char[] decodeChars(String input) {
      char[] chars = input.toCharArray();
      if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 0x5F);
      }
      return(chars);
    }

    // XORs each character with a key chosen by its position
    private static String decodeString(char[] sc) {
      char[] x = sc;
      // Key cycles every five positions: index 7 uses the key for 7 % 5 = 2, and index 5 goes back
      // to the first key.
      for (int lx = x.length, i = 0; i < lx; i++) {

        switch (i % 5) {
          case 0:
            x[i] = (char) (x[i] ^ 't');
            break;
          case 1:
            x[i] = (char) (x[i] ^ 0x0B);
            break;
          case 2:
            x[i] = (char) (x[i] ^ 0x03);
            break;
          case 3:
            x[i] = (char) (x[i] ^ 'm');
            break;
          default:
            x[i] = (char) (x[i] ^ 0x5F);
        }
      }
      // Interning returns the canonical String instance for equal text.
      return new String(x).intern();

    }
}
