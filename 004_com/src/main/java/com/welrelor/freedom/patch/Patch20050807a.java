/*
 * Applies a configuration patch. It logs its class name between two entries of a static string
 * table, then makes four PatchCfgUtil.setIfAbsent calls, each pairing a key entry with a value
 * entry from that table. The table is built once at class load through stringToChars and
 * decodeString, so apply only runs after that initializer has finished.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Adds some new config properties
 */
public class Patch20050807a implements ContextPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[0] + getClass().getName() + strings[5]);
        
        // The table indexes are not in call order (9 with 8, 3 with 7, 6 with 2, 1 with 4), so
        // reordering the array initializer would break these pairings.
        PatchCfgUtil.setIfAbsent(
            strings[9], strings[8]);
        PatchCfgUtil.setIfAbsent(
            strings[3], strings[7]);
        PatchCfgUtil.setIfAbsent(
            strings[6], strings[2]);
        PatchCfgUtil.setIfAbsent(
            strings[1], strings[4]);
    }
    
    /**
     * Only an input shorter than two chars has its first char XORed with 0x16; longer inputs pass
     * through unchanged.
     */
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x16;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // Each char is XORed with one of five keys picked by its index mod 5. For example, index 7
        // gives 7 mod 5 = 2, which uses key 102.
        p[i] ^= (i%5==0 ? 113:(i%5==1 ? 105:(i%5==2?102:(i%5==3?23:22))));
        i++;
        }
        return new String(p).intern();
    }
}
