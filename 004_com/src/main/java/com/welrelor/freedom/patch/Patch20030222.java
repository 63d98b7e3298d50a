/*
 * Writes one decoded text to the registry at level 1 through logMessage. It runs no updates and
 * changes no settings, and release is empty.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20030222 implements ContextPatch
{
    public void apply (ServerContext context)
    throws Exception
    {
        context.getRegistry().logMessage (1, text);
    }

    public void release (){}

    private String label;
    private static String text = decode (toChars (
        ""));
    private static char[] toChars (String s) {
        char[] c = s.toCharArray ();
        // One-char input is XORed with 4 here and then with 30 in decode.
        if (c.length < 2) c[0] = (char) (c[0] ^ 4);
        return c;
    }

    // XOR-decodes an encoded string constant
    private static String decode (char[] c) {
        for (int length = c.length, i = 0; i < length; i ++) {
            int z = 0;
            // Index 1 and every fifth index after it, such as 6 and 11, use the key 111.
            switch (i % 5) {
                case 0: z = 30; break;
                case 1: z = 111; break;
                case 2: z = 93; break;
                case 3: z = 94; break;
                default: z = 4; break;
            }
            c[i] = (char) (c[i] ^ z);
        }
        return new String (c).intern ();
    }
}
