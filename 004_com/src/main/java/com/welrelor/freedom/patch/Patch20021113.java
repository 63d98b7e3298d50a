/*
 * Changes no data. apply only posts one level-1 message, the decoded text constant, to the
 * context's registry, and release does nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20021113 implements Patch
{
    public void apply (ServerContext context)
    throws Exception
    {
        context.getRegistry().addMessage (
            1, text);
    }

    public void release (){}

    private static String text = decode (toChars (""));
    private static char[] toChars (String s) {
        char[] c = s.toCharArray ();
        // One-char input is XORed with 0x4d (77) here and with 114 by decode.
        if (c.length < 2) c[0] = (char) (c[0] ^ 0x4d);
        return c;
    }

    // XOR-decodes an encoded string constant
    private static String decode (char[] c) {
        for (int length = c.length, i = 0; i < length; i ++) {
            int z = 0;
            // Index 3 uses the key 91, and index 5 wraps back to the first key, 114.
            switch (i % 5) {
                case 0: z = 114; break;
                case 1: z = 114; break;
                case 2: z = 11; break;
                case 3: z = 91; break;
                default: z = 77; break;
            }
            c[i] = (char) (c[i] ^ z);
        }
        return new String (c).intern ();
    }
}
