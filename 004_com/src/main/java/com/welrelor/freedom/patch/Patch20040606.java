/*
 * Alters four column definitions in one table through a single modifyColumns call, made after
 * logging. Three columns get the type named by strings[1] with size 255. The fourth becomes an int
 * column via TableColumnDefinition.typeInt.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040606 implements DbSchemaPatch {

    // Encoded string constants, decoded when the class is loaded
    private static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    public void apply(ServerContext context) throws Exception {

        context.getRegistry().logMessage(1, strings[6]);

        // The three sized columns share one type string and one size. Only strings[0] uses the
        // two-argument constructor with a type constant.
        PatchDbUtil.modifyColumns(strings[5], new TableColumnDefinition[] {
                new TableColumnDefinition(strings[4], strings[1], 255),
                new TableColumnDefinition(strings[3], strings[1], 255),
                new TableColumnDefinition(strings[2], strings[1], 255),
                new TableColumnDefinition(strings[0],
                        TableColumnDefinition.typeInt), });

    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            // The XOR with 0x33 runs only for single-char input.
            cs[0] ^= 0x33;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Keys cycle 107, 67, 58, 109, 51 by position modulo 5.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 51;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
