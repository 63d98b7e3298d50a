/*
 * Logs a message built around this class's name and runs a single update statement through
 * SimpleUpdate. Here the log text uses entries 0 and 2 of the strings table and the statement is
 * entry 1. The update count is ignored, and failures reach the caller as exceptions from apply.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040818 implements ContextPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[0] + this.getClass().getName()
                    + strings[2]);

        new SimpleUpdate(strings[1]).prepare().executeUpdate();
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars("")),
        xorDecode(toKeyedChars(""))
    };

    /**
     * Supplies a mutable char array; a one-char literal gets an extra XOR with the default-case
     * key.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 5;
        return c;
    }

    /**
     * Position i uses the key for i % 5, e.g. index 6 uses the case 1 key; the decoded text is
     * interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 63;
                    break;
                case 1:
                    a[i] ^= 113;
                    break;
                case 2:
                    a[i] ^= 120;
                    break;
                case 3:
                    a[i] ^= 2;
                    break;
                default:
                    a[i] ^= 5;
                    break;
            }
        return new String(a).intern();
    }

}
