/*
 * Adds two columns to one table and then links the first of them to another table through a
 * foreign key. The referenced column has the same name as the new one. The first definition is
 * built with two true flags and the second with one. The columns must exist before the constraint
 * can name them, which fixes the order of the two PatchDbUtil calls.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040528 implements DbSchemaPatch {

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

    public void apply (ServerContext context)
        throws Exception
    {
        
        context.getRegistry().logMessage (1, strings[6]);
        
        // Both columns go in one call, as a single array.
        PatchDbUtil.addColumns (strings[3], new TableColumnDefinition[] {
                new TableColumnDefinition (strings[1], strings[2], true, true),
                new TableColumnDefinition (strings[5], strings[0], true)
        });
        
        // strings[3] is the table altered above. The same column name, strings[1], is used on both
        // sides, and strings[4] is the table being referenced.
        PatchDbUtil.addForeignKeyConstraint(strings[3],
        strings[1],
        strings[4],
        strings[1]);
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            // The XOR with 0x2a runs only for single-char input.
            cs[0] ^= 0x2a;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Keys cycle 113, 72, 94, 66, 42 by position modulo 5.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 42;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
