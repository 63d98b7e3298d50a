/*
 * Changes one table column to boolean type. It logs its class name between two table entries, then
 * makes one PatchDbUtil.modifyColumns call with a single TableColumnDefinition. The table name and
 * column name come from the static string table, which is built at class load through
 * stringToChars and decodeString.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Modifies a column of a table
 */
public class Patch20050808 implements DbSchemaPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))
    ,};
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[1] + getClass().getName() + strings[0]);
        
        // strings[3] names the table and strings[2] names the column whose type is set to
        // typeBoolean.
        PatchDbUtil.modifyColumns(strings[3],new TableColumnDefinition[]{
            new TableColumnDefinition(
                strings[2], TableColumnDefinition.typeBoolean)
        });
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x7a;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The five-entry XOR key repeats every five chars, so index 5 reuses key 99 from index 0.
        p[i] ^= (i%5==0 ? 99:(i%5==1 ? 26:(i%5==2?104:(i%5==3?43:122))));
        i++;
        }
        return new String(p).intern();
    }
}
