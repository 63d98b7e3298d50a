/*
 * Logs a message built around this class's name and then asks PatchDbUtil to recreate indexes on
 * the table named by strings[8]. The call receives two index names and two TableIndexDefinition
 * entries, each giving an index name and two columns. Both definitions start with the column
 * strings[7] and differ only in their second column.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040818a implements DbSchemaPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[5] + this.getClass().getName()
                    + strings[4]);
        
        // The name array and the definition array are separate arguments; both hold two entries
        // here, and their order is kept as written.
        PatchDbUtil.recreateIndexes(strings[8],
            new String[] {strings[1], strings[3]},
            new TableIndexDefinition[] {new TableIndexDefinition(
                strings[2],
                new String[] {strings[7], strings[9]}), new TableIndexDefinition(
                strings[6],
                new String[] {strings[7], strings[0]})});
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
     * Returns the literal as a char array for xorDecode; one-char input is XORed once with the
     * default-case key first.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 67;
        return c;
    }

    /**
     * Cycles five XOR keys by position, so index 10 uses the case 0 key again; the string is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 3;
                    break;
                case 1:
                    a[i] ^= 61;
                    break;
                case 2:
                    a[i] ^= 71;
                    break;
                case 3:
                    a[i] ^= 82;
                    break;
                default:
                    a[i] ^= 67;
                    break;
            }
        return new String(a).intern();
    }

}
