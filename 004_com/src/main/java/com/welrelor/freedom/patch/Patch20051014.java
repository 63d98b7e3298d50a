/*
 * Runs a context patch that records six configuration settings through PatchCfgUtil.setIfAbsent
 * after logging the class name. Each call pairs a name entry with a value entry from the strings
 * table. Four of the names share the value strings[3] and two share strings[8], so changing either
 * entry changes several settings at once. The table is built once when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20051014 implements ContextPatch {
    /**
     * Ten entries are built at class load; apply uses all ten by index, some of them more than
     * once.
     */
    private static String[] strings = {decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars("")),
                                             decodeString(decodeChars(""))
                                      };

    public void apply(ServerContext ctx) throws Exception {

        ctx.getRegistry().log(1, strings[1] + getClass().getName() + strings[4]);
        // The first argument is the setting looked up and the second the value passed with it;
        // this call and the next three pair their names with strings[3] or strings[8].
        PatchCfgUtil.setIfAbsent(strings[5], strings[3]);
        PatchCfgUtil.setIfAbsent(strings[2],
                                 strings[3]);
        PatchCfgUtil.setIfAbsent(strings[7],
                                 strings[8]);
        PatchCfgUtil.setIfAbsent(strings[9],
                                 strings[8]);
        // The last two calls reuse the strings[3] value shared with the first two.
        PatchCfgUtil.setIfAbsent(strings[0], strings[3]);
        PatchCfgUtil.setIfAbsent(strings[6], strings[3]);
    }


    // single-character strings get an extra XOR before the positional pass
    private static char[] decodeChars(String input) {
      char[] chars = input.toCharArray();
      if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 0x48);
      }
      return(chars);
    }

    // XORs each character with a key chosen by its position
    private static String decodeString(char[] sc) {
      char[] x = sc;
      // lx caches the length, so the loop covers each character exactly once.
      for (int lx = x.length, i = 0; i < lx; i++) {

        // For a five-character input, each of the five keys below is used exactly once, in order.
        switch (i % 5) {
          case 0:
            x[i] = (char) (x[i] ^ 'r');
            break;
          case 1:
            x[i] = (char) (x[i] ^ '[');
            break;
          case 2:
            x[i] = (char) (x[i] ^ '1');
            break;
          case 3:
            x[i] = (char) (x[i] ^ 'B');
            break;
          default:
           x[i] = (char) (x[i] ^ 0x48);
        }
      }
      // Callers receive the interned instance, so equal text from two patches is the same String
      // object.
      return new String(x).intern();

    }
}
