/*
 * Context patch that logs a message, reads rows with a SimpleQuery and runs one parameterised
 * update for each row. Each update binds the row's second column as a string to parameter 1 and
 * its first column as a long to parameter 2. When PatchDbUtil.stopEarly is true, the loop stops
 * after the first row, and an empty result runs no update.
 */
package com.welrelor.freedom.patch;

import com.welrelor.core.sql.BoundStatement;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040323c implements ContextPatch  {

    private static String[] stringTable;
    static {
        stringTable = new String[]{
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
                decodeString(toXoredChars("")),
        };
    }

    public void apply(ServerContext cache) throws Exception {
        final boolean stopNow= PatchDbUtil.stopEarly;

        cache.getRegistry().logMessage(1, stringTable[1]);

        ResultSet rs = new SimpleQuery(stringTable[2]).prepare().executeQuery();
        SimpleUpdate up=new SimpleUpdate(stringTable[0]);
        while (rs.next()) {
            // The SimpleUpdate is created once outside the loop, but prepare is called again for
            // each row. That row's values are bound and rowCount is called before the next row is
            // read.
            final BoundStatement upNext=up.prepare();
            upNext.setString(1, rs.getString(2));
            upNext.setLong(2, rs.getLong(1));
            upNext.rowCount();
            if (stopNow) {
                break;
            }
        }
    }
    private static char[] toXoredChars(String input) {
        char[] baseChars = input.toCharArray();
        if (baseChars.length < 2) {
            baseChars[0] ^= 126;
        }
        return baseChars;
    }

    private static String decodeString(final char[] toXor) {
        char [] xorMe = toXor;
        int len = xorMe.length;
        for (int i = 0; i < len; i++) {
            xorMe[i] ^= (  ((i % 5) == 0)  ?  2  :  ((i % 5) == 1)  ?  89  :  ((i % 5) == 2)  ?  101  :  ((i % 5) == 3)  ?  48  :  126  );
        }
        return new String(xorMe).intern();
    }

}
