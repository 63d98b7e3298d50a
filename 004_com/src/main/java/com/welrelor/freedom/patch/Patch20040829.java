/*
 * Logs a message built around this class's name and adds an int column strings[1] to the table
 * strings[2], but only if PatchDbUtil reports that the column does not exist yet. The existence
 * check makes the patch repeatable: once the column exists, later runs only log.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040829 implements DbSchemaPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[3] + this.getClass().getName()
                    + strings[0]);
        
        // Add the column only if it does not exist yet
        if (!PatchDbUtil.columnExists(strings[2],
            strings[1]))
            PatchDbUtil.modifyColumns(strings[2],
                new TableColumnDefinition[] {new TableColumnDefinition(
                    strings[1],
                    TableColumnDefinition.typeInt)});
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))
    };

    /**
     * Returns the chars for in-place decoding; a single char gets the default-case key applied
     * first.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 100;
        return c;
    }

    /**
     * The key for index i is the case for i % 5, e.g. index 9 uses the default key; output is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 93;
                    break;
                case 1:
                    a[i] ^= 84;
                    break;
                case 2:
                    a[i] ^= 108;
                    break;
                case 3:
                    a[i] ^= 40;
                    break;
                default:
                    a[i] ^= 100;
                    break;
            }
        return new String(a).intern();
    }

}
