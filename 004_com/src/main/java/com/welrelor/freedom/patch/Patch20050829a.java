/*
 * Applies one column change set to three tables. Each of the three PatchDbUtil.modifyColumns calls
 * gets the same three definitions: strings[2] and strings[1] become date columns, and strings[4]
 * becomes a big integer. Only the table name differs between calls (strings[3], strings[6],
 * strings[0]). The names come from an eight-entry static string table built at class load, and the
 * log message uses strings[5] and strings[7].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Various small changes
 */
public class Patch20050829a implements DbSchemaPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),};
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[5] + getClass().getName()+ strings[7]);
        
        // The first table is strings[3]. If this call throws, the two tables below are left
        // unchanged because apply stops at the first exception.
        PatchDbUtil.modifyColumns
        (
            strings[3], new TableColumnDefinition[]{
                new TableColumnDefinition(
                    strings[2], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[1], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[4], TableColumnDefinition.typeBigInt)
            });
        
        // Same definitions as above, applied to strings[6]. This block and the next must stay in
        // step with the first if the column list changes.
        PatchDbUtil.modifyColumns
        (
            strings[6], new TableColumnDefinition[]{
                new TableColumnDefinition(
                    strings[2], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[1], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[4], TableColumnDefinition.typeBigInt)
            });  
        
        // Last table, strings[0]. It is reached only after both earlier modifyColumns calls
        // succeed.
        PatchDbUtil.modifyColumns
        (
            strings[0], new TableColumnDefinition[]{
                new TableColumnDefinition(
                    strings[2], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[1], TableColumnDefinition.typeDate),
                new TableColumnDefinition(
                    strings[4], TableColumnDefinition.typeBigInt)
            });  
    }
    
    /**
     * The length check is below 2, so only one-char inputs are altered here.
     */
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x64;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 27, 127, 47, 121, 100 by index mod 5.
        p[i] ^= (i%5==0 ? 27:(i%5==1 ? 127:
            (i%5==2?47:(i%5==3?121:
            (100)))));
        i++;
        }
        return new String(p).intern();
    }
}
