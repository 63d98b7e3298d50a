/*
 * Posts a level-1 registry message and then seeds one stored setting in SettingsStore with a
 * default when it has no value. strings[2] is the setting key, strings[0] the default and
 * strings[1] the message.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.SettingsStore;

public class Patch20021202 implements Patch
{
    public void apply (ServerContext context)
    throws Exception
    {
        context.getRegistry().addMessage (
            1, strings[1]);
        // The write happens only when the lookup returns null. An existing value is therefore
        // kept, and a second run of the patch stores nothing.
        if (SettingsStore.instance.getStoredProperty (strings[2]) == null)
            SettingsStore.instance.setStoredProperty (strings[2], strings[0]);
    }

    public void release (){}

    private static String[] strings = new String[] {
        decode (toChars ("")),
        decode (toChars ("")),
        decode (toChars ("")),
    };

    private static char[] toChars (String s) {
        char[] c = s.toCharArray ();
        // A single char is XORed with 0xf here and with 100 by decode.
        if (c.length < 2) c[0] = (char) (c[0] ^ 0xf);
        return c;
    }

    // XOR-decodes an encoded string constant
    private static String decode (char[] c) {
        for (int length = c.length, i = 0; i < length; i ++) {
            int z = 0;
            // The key is picked by position modulo 5, so index 2 and index 7 both use 105.
            switch (i % 5) {
                case 0: z = 100; break;
                case 1: z = 25; break;
                case 2: z = 105; break;
                case 3: z = 79; break;
                default: z = 15; break;
            }
            c[i] = (char) (c[i] ^ z);
        }
        return new String (c).intern ();
    }
}
