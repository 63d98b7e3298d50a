/*
 * Sends six preference name/value pairs for the session user in one ctx.invoke call. The pairs are
 * gathered in a map first, so the service receives them all together. There is no per-entry loop
 * and no stopEarly check.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

import java.util.HashMap;
import java.util.Map;

public class Patch20050214 implements ContextPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, new StringBuffer(encoded[15]).append(getClass().getName()).append(encoded[1]).toString());
        // A HashMap keeps no order, so the receiver gets the six pairs in no fixed sequence. If
        // two decoded keys were equal, the later put would overwrite the earlier one.
        Map userPrefs = new HashMap();
        userPrefs.put(encoded[10], encoded[12]);
        userPrefs.put(encoded[6], encoded[7]);
        userPrefs.put(encoded[11], encoded[4]);
        userPrefs.put(encoded[5], encoded[8]);
        userPrefs.put(encoded[13], encoded[3]);
        userPrefs.put(encoded[2], encoded[9]);
        // The whole map goes out in this single call, keyed to the user id from the server config
        // session.
        ctx.invoke(encoded[14], encoded[0], ctx.getServerConfig().getSession().getUserId(), userPrefs);
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character literals are changed here, by XOR with 26.
        if(chars.length < 2)
            chars[0] ^= 26;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 26 : 92 : 44 : 97 : 28;

        return (new String(chars)).intern();
    }
}
