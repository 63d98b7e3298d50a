/*
 * Applying this patch only logs one fixed message at level 1 through the server's error logger;
 * release does nothing. The message is built once at class load by passing a literal through
 * xorChars and then xorDecode.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;

public class Patch20020801 implements Patch {
    private ServerContext context;
    private static String text = xorDecode(xorChars(
            ""));

    public void apply(ServerContext context) throws Exception {
        // The context is kept in a field for the life of this instance.
        this.context = context;
        AbstractLogger l = context.getErrorLogger();
        l.logMessageAt(1, text);

    }

    public void release() {

    }

    // Decodes the obfuscated string constant.
    private static char[] xorChars(String string) {
        // Strings shorter than two chars get their first char XORed with 112, the key xorDecode
        // uses at index 4.
        char[] ch = string.toCharArray();
        if (ch.length < 2) {
            ch[0] = (char) ((int) ch[0] ^ 112);
        }
        return ch;
    }

    /**
     * Each char is XORed in place with the key for its index mod 5, so index 3 uses key 62. The
     * result is then interned.
     */
    private static String xorDecode(char[] ch) {
        int len = ch.length;
        for (int i = 0; i < len ; i++) {
            switch (i % 5) {
                case 0: ch[i] = (char) ((int) ch[i] ^ 59); break;
                case 1: ch[i] = (char) ((int) ch[i] ^ 56); break;
                case 2: ch[i] = (char) ((int) ch[i] ^ 22); break;
                case 3: ch[i] = (char) ((int) ch[i] ^ 62); break;
                default: ch[i] = (char) ((int) ch[i] ^ 112); break;
            }
        }
        return new String(ch).intern();
    }            

    /**
     * As a non-static inner class, each FSData is tied to an enclosing instance.
     */
    private class FSData {
        long length;
        String path;
    }
}
