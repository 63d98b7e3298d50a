/*
 * Runs one schema step: it logs a start message and then, only when DatabaseDialect reports
 * dialect code 4, asks PatchDbUtil to drop a constraint. On any other dialect the patch only logs.
 * Its messages and identifiers come from the strings table, which is filled at class load by
 * passing each literal through toChars and then decode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040522 implements DbSchemaPatch {

    // Encoded string constants, decoded when the class is loaded
    private static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage(1, strings[0]);

        // The dialect test gates the drop, so databases with any other code never reach
        // PatchDbUtil.
        if (DatabaseDialect.getDialectCode() == 4) {
            // The table indexes are passed in the order 1, 3, 2. Each index fills a fixed
            // parameter position, so reordering them changes what is dropped.
            PatchDbUtil.dropConstraintFromSchema(strings[1], strings[3],
                    strings[2]);
        }
    }

    /**
     * A one-character array has its only char XORed with 0x78 before decode sees it. Arrays of two
     * or more chars are returned untouched.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 0x78;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Each char is XORed with a key chosen by its position modulo 5, so the keys repeat every
        // five chars. For example, position 7 gives 7 % 5 = 2, which selects key 65. XOR undoes
        // itself, so running the loop twice restores the input.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 120;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(cs).intern();
    }

}
