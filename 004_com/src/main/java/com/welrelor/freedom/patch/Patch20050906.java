/*
 * Adds an index over two columns. It logs its class name between strings[5] and strings[0], then
 * makes one PatchDbUtil.createIndex call whose names all come from the static string table built
 * at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Adds an index on a table
 */
public class Patch20050906 implements DbSchemaPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[5] + getClass().getName()+ strings[0]);
        // The first two arguments are table entries 2 and 4. The column array lists strings[3]
        // before strings[1], and that array order is the order passed to createIndex.
        PatchDbUtil.createIndex
        (
           strings[2], strings[4], new String[]{strings[3],strings[1]});
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x4e;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 87, 109, 30, 103, 78, applied by index mod 5.
        p[i] ^= (i%5==0 ? 87:(i%5==1 ? 109:
            (i%5==2?30:(i%5==3?103:
            (78)))));
        i++;
        }
        return new String(p).intern();
    }
}
