/*
 * Per-thread store for the current request's user key, path and remote address. setContext wraps
 * these in a new ContextData and stores it in ThreadLocalMap under contextKey. getContext reads
 * the stored value back, and clearContext discards it. All three methods go through the same
 * single key.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.ThreadLocalMap;

public class RequestContext {
    /**
     * Changing this key after a context has been stored would make getContext and clearContext
     * miss the stored value.
     */
    public static final String contextKey = decode(toXorChars(""));

    public static void setContext(UserKey userKey, String path, String address) {
        ContextData data = new ContextData();
        data.userKey = userKey;
        data.requestPath = path;
        data.remoteAddress = address;
        ThreadLocalMap.store(contextKey, data);
    }

    public static void clearContext() {
        ThreadLocalMap.discard(contextKey);
    }

    public static ContextData getContext() {
        // The cast assumes that only setContext writes this key; any other value stored under it
        // would raise ClassCastException.
        return (ContextData) ThreadLocalMap.lookup(contextKey);
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 'd';
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            // The key repeats every five characters: index 9 gives 9 % 5 = 4, so the key is 100.
            switch (i % 5) {
                case 0: // '\0'
                    k = 106;
                    break;

                case 1: // '\001'
                    k = 37;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 8;
                    break;

                default:
                    k = 100;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }
}
