/*
 * Reworks columns of one table, strings[5], in a fixed order. It logs its class name, drops one
 * column with dropColumn and another with dropColumns, changes a third column to boolean, and
 * finally drops a constraint. All names come from the static string table built at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * Drops and redefines columns of a table
 */
public class Patch20050818 implements DbSchemaPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1, strings[2] +  getClass().getName()+ strings[3]);
        
        // dropColumn takes a single column name, while the next call passes a one-element array to
        // dropColumns.
        PatchDbUtil.dropColumn
        (
            strings[5], strings[4]);
        PatchDbUtil.dropColumns
        (
            strings[5], new String[]{ strings[1], });
        // strings[0] is both the column set to boolean here and the constraint name dropped next,
        // so one table entry serves both calls.
        PatchDbUtil.modifyColumns
        (
            strings[5], new TableColumnDefinition[]{
                new TableColumnDefinition(
                    strings[0], TableColumnDefinition.typeBoolean)                    
            });
        // Runs only after modifyColumns has returned; an exception from any earlier step ends
        // apply before this drop.
        PatchDbUtil.dropConstraint(strings[5], strings[0]);
        
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x1d;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 38, 21, 76, 107, 29, chosen by index mod 5.
        p[i] ^= (i%5==0 ? 38:(i%5==1 ? 21:(i%5==2?76:(i%5==3?107:29))));
        i++;
        }
        return new String(p).intern();
    }
}
