/*
 * Runs a single parameterised SQL update. It logs its class name, prepares a SimpleUpdate from
 * table entry strings[2], binds the value 3 to its first parameter and then calls rowCount. The
 * log text and statement come from a three-entry static string table built at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;

/**
 * Runs a one-off update with its first parameter set to 3.
 */
public class Patch20050921 implements ContextPatch {
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(final ServerContext context) throws Exception {
        context.getRegistry().logMessage
        (
            1,strings[1] + getClass().getName()+strings[0]); 
        // prepare returns the RowCounter that both binds parameters and runs the statement, so the
        // next two calls must use this same object.
        final RowCounter counter = new SimpleUpdate(strings[2]).prepare();
        // Parameter index 1 means the first placeholder in the statement.
        counter.setInt(1, 3);
        // This is the call that runs the update; its return value is not used.
        counter.rowCount();
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 2;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        p[i] ^= (i%5==0 ? 1:(i%5==1 ? 38:
            (i%5==2?93:(i%5==3?86:
            (2)))));
        i++;
        }
        return new String(p).intern();
    }
}
