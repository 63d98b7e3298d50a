/*
 * Changes two columns of table strings[3] to text type. It logs its class name between strings[0]
 * and strings[1], then sends both column definitions in one PatchDbUtil.modifyColumns call. The
 * names come from a five-entry static string table built at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Modifies two columns of a table
 */
public class Patch20050919 implements DbSchemaPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,decodeString(stringToChars("")),};
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[0] + getClass().getName() + strings[1]);
        
        // The array holds strings[4] then strings[2], both typeText. They go to PatchDbUtil
        // together rather than in separate calls.
        PatchDbUtil.modifyColumns(
            strings[3], new TableColumnDefinition[]{
                new TableColumnDefinition(strings[4],TableColumnDefinition.typeText),
                new TableColumnDefinition(strings[2],TableColumnDefinition.typeText)  
        });
        
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        // Only single-char input is XORed with 0x76.
        p[0] ^= 0x76;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 84, 125, 113, 78, 118. For example, index 6 gives 6 mod 5 = 1, which uses
        // 125.
        p[i] ^= (i%5==0 ? 84:(i%5==1 ? 125:
            (i%5==2?113:(i%5==3?78:
            (118)))));
        i++;
        }
        return new String(p).intern();
    }
}
