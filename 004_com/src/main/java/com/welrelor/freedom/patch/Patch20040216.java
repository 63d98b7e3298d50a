/*
 * Applies a language-dependent patch to the server context. It registers a message with the
 * registry. Then, if the configured language yields a code without a LogicException, it passes
 * that code, a list of five values and a map of four keys to applyValues. All literal text comes
 * from a static string table that is filled once at class load by running each entry through
 * toXoredChars and then decodeString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Patch20040216 implements Patch {

    private static String[] stringTable;
    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
        };
    }

    public void apply(ServerContext cache) throws Exception {
        // Registration comes before the language check, so it happens even when the patch returns
        // early.
        cache.getRegistry().register(1, stringTable[4]);

        // This first getCode call is only a probe: a LogicException means there is no usable
        // language code, and the patch returns without applying anything.
        try {
            cache.getServerConfig().getLanguage().getCode();
        } catch (LogicException e) {
            return;
        }

        final String langCode=cache.getServerConfig().getLanguage().getCode();
        final List values = new ArrayList();
        values.add(stringTable[10]);
        values.add(stringTable[5]);
        values.add(stringTable[7]);
        values.add(stringTable[11]);
        values.add(stringTable[9]);

        // All four keys map to the same table entry, index 8.
        final Map params = new HashMap();
        params.put(stringTable[3],stringTable[8]);
        params.put(stringTable[1],stringTable[8]);
        params.put(stringTable[12],stringTable[8]);
        params.put(stringTable[6],stringTable[8]);

        cache.applyValues(stringTable[0], stringTable[2], langCode, params, values);
    }

    /**
     * Only input shorter than two chars is changed here: a one-char input has that char XORed with
     * 25 before decodeString applies its own key. Longer input is returned as is.
     */
    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            baseChars[0] ^= 25;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char [] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            // The key repeats every five positions: index 0 uses 110, 1 uses 15, 2 uses 100, 3
            // uses 98, 4 uses 25, and index 5 starts again at 110.
            xorMe[i] ^= (  ((i % 5) == 0)  ?  110  :  ((i % 5) == 1)  ?  15  :  ((i % 5) == 2)  ?  100  :  ((i % 5) == 3)  ?  98  :  25  );
        }
        // Interning makes equal decoded strings share one instance.
        return new String(xorMe).intern();
    }

}
