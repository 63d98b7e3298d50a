/*
 * Builds eight text column definitions, named with one prefix plus an index from 0 to 7. It then
 * applies that same set to two tables. When stopEarly is set, the loop exits after the first
 * definition, so only defs[0] is filled.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040614 implements DbSchemaPatch {

  // Encoded string constants, decoded when the class is loaded
  private static String[] strings = {
      decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")), };

  public void apply(ServerContext context) throws Exception {
    boolean stopEarly = PatchDbUtil.stopEarly;
    context.getRegistry().logMessage(1, strings[1]);

    TableColumnDefinition[] defs = new TableColumnDefinition[8];
    int i = 0;
    while (i < defs.length) {
      // The name is the prefix plus i. With a prefix P, the names run P0 through P7.
      defs[i] = new TableColumnDefinition(strings[3] + i, TableColumnDefinition.typeText);
      i++;
      if (stopEarly)
        break;
    }

    // The one array is reused unchanged for both tables.
    PatchDbUtil.modifyColumns(strings[2], defs);
    PatchDbUtil.modifyColumns(strings[0], defs);

  }

  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= 0x4e;
    }
    return cs;
  }

  private static String decode(char[] cs) {
    // Keys cycle 72, 44, 11, 30, 78 by position modulo 5, and single-char input is first XORed
    // with 0x4e in toChars.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 72;
        break;
      case 1:
        key = 44;
        break;
      case 2:
        key = 11;
        break;
      case 3:
        key = 30;
        break;
      default:
        key = 78;
        break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }

}
