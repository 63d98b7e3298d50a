/*
 * Records the server context's uptime as a stored setting. It logs its class name between
 * strings[2] and strings[1], then writes the value under key strings[0] through the static
 * SettingsStore.instance.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.SettingsStore;

/**
 * Stores the context's time value as a setting
 */
public class Patch20050927 implements ContextPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(final ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1,strings[2] + getClass().getName() + strings[1]);
        // getUptime is turned into a decimal string with Long.toString. For example, 12345 is
        // stored as "12345".
        SettingsStore.instance.setStoredProperty(
            strings[0], Long.toString(context.getUptime()));
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x55;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 15, 2, 15, 68, 85 by index mod 5.
        p[i] ^= (i%5==0 ? 15:(i%5==1 ? 2:
            (i%5==2?15:(i%5==3?68:
            (85)))));
        i++;
        }
        return new String(p).intern();
    }
}
