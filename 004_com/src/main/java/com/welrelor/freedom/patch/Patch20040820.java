/*
 * Logs a message built around this class's name and then has PatchDbUtil alter one column of the
 * table named by strings[3]. The column, strings[0], is described as a varchar of length 100
 * through a TableColumnDefinition, and the definitions are passed as an array even though only one
 * is given.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040820 implements DbSchemaPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[1] + this.getClass().getName()
                    + strings[2]);
        
        // The length 100 goes with typeVarchar; other column types here use a constructor without
        // a length.
        PatchDbUtil.alterColumns(strings[3],
            new TableColumnDefinition[] {new TableColumnDefinition(
                strings[0],
                TableColumnDefinition.typeVarchar, 100)});
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))
    };

    /**
     * Hands xorDecode a mutable copy of the chars; a one-char literal gets one extra XOR.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 98;
        return c;
    }

    /**
     * The key for each char is chosen by i % 5, so index 3 uses the case 3 key; the result is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 116;
                    break;
                case 1:
                    a[i] ^= 85;
                    break;
                case 2:
                    a[i] ^= 14;
                    break;
                case 3:
                    a[i] ^= 26;
                    break;
                default:
                    a[i] ^= 98;
                    break;
            }
        return new String(a).intern();
    }

}
