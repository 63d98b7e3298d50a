/*
 * Logs a message built around this class's name, then runs one update statement taken from the
 * strings table through SimpleUpdate, preparing and executing it in a single chain. No row count
 * is checked, and any failure from prepare or executeUpdate leaves apply as an exception.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040816 implements ContextPatch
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
        
        new SimpleUpdate(strings[0]).prepare().executeUpdate();
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars(""))
    };

    /**
     * Returns the literal's chars for in-place decoding; a single char is first XORed with the
     * default-case key.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 104;
        return c;
    }

    /**
     * Keys cycle every five positions, so index 4 and index 9 both fall to the default key.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 73;
                    break;
                case 1:
                    a[i] ^= 80;
                    break;
                case 2:
                    a[i] ^= 124;
                    break;
                case 3:
                    a[i] ^= 11;
                    break;
                default:
                    a[i] ^= 104;
                    break;
            }
        return new String(a).intern();
    }

}
