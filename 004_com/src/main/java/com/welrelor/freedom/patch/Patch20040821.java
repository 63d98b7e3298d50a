/*
 * Logs a message built around this class's name and has PatchDbUtil recreate indexes on the table
 * named by strings[1]. One index name is passed together with two TableIndexDefinition entries of
 * three columns each. Both definitions begin with the columns strings[2] and strings[5] and differ
 * only in the third column, strings[3] against strings[9].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040821 implements DbSchemaPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[8] + this.getClass().getName()
                    + strings[7]);
        
        // Column order inside each definition is kept as written, so the two shared leading
        // columns come first in both indexes.
        PatchDbUtil.recreateIndexes(strings[1],
            new String[] {strings[0]},
            new TableIndexDefinition[] {new TableIndexDefinition(
                strings[4],
                new String[] {strings[2], strings[5], strings[3]}), new TableIndexDefinition(
                strings[6],
                new String[] {strings[2], strings[5], strings[9]})});
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))
    };

    /**
     * Supplies the chars for in-place decoding; a lone char is XORed with the default-case key
     * beforehand.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 18;
        return c;
    }

    /**
     * Each position takes the key for i % 5, for example index 12 uses the case 2 key; output is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 8;
                    break;
                case 1:
                    a[i] ^= 82;
                    break;
                case 2:
                    a[i] ^= 91;
                    break;
                case 3:
                    a[i] ^= 126;
                    break;
                default:
                    a[i] ^= 18;
                    break;
            }
        return new String(a).intern();
    }

}
