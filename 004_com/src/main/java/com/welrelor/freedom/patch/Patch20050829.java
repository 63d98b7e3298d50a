/*
 * Seeds ten configuration properties. It logs its class name between strings[11] and strings[9],
 * then makes ten PatchCfgUtil.setIfAbsent calls in sequence. Keys and values come from a
 * nineteen-entry static string table built at class load, except for the first value, which is a
 * literal. Several keys share one value entry, so editing that entry changes more than one
 * property.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Various small changes
 */
public class Patch20050829 implements ContextPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[11] + getClass().getName() + strings[9]);
        PatchCfgUtil.setIfAbsent(
            strings[6], "");
        // Keys and values are spread across the table: 7 pairs with 5, 12 with 17, and 2 with 16.
        PatchCfgUtil.setIfAbsent(
            strings[7], strings[5]);  
        PatchCfgUtil.setIfAbsent(
            strings[12], strings[17]);    
        PatchCfgUtil.setIfAbsent(
            strings[2], strings[16]);       
        // strings[14] is the value for three keys (13, 0 and 15). Changing that one table entry
        // changes all three defaults.
        PatchCfgUtil.setIfAbsent(
            strings[13], strings[14]);      
        PatchCfgUtil.setIfAbsent(
            strings[0], strings[14]);  
        PatchCfgUtil.setIfAbsent(
            strings[15], strings[14]);    
        // The last three pairs use separate value entries: 3, 18 and 10.
        PatchCfgUtil.setIfAbsent(
            strings[1], strings[3]);           
        PatchCfgUtil.setIfAbsent(
            strings[4], strings[18]);       
        PatchCfgUtil.setIfAbsent(
            strings[8], strings[10]);  
    }
    
    /**
     * Only an input of length one has its first char XORed with 0x24.
     */
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x24;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key cycles through 3, 56, 12, 118, 36. For example, index 9 gives 9 mod 5 = 4, which
        // uses 36.
        p[i] ^= (i%5==0 ? 3:(i%5==1 ? 56:
            (i%5==2?12:(i%5==3?118:
            (36)))));
        i++;
        }
        return new String(p).intern();
    }
}
