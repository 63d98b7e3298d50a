/*
 * Reads message ids with one query and runs a single-parameter update for each id. The statement
 * is prepared fresh per row. No row is filtered in Java, so which rows change depends entirely on
 * the query and update texts. stopEarly limits the run to the first id.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040924 implements ContextPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        ctx.getRegistry().log(1, new StringBuffer(encoded[1]).append(getClass().getName()).append(encoded[3]).toString());
        SimpleQuery messages = new SimpleQuery(encoded[0]);
        SimpleUpdate updateStatement = new SimpleUpdate(encoded[2]);
        ResultSet results;
        // Every returned id is updated unconditionally, and any selection must happen in the query
        // itself.
        for(results = messages.prepare().queryResults(); results.next();) {
            long messageId = results.getLong(1);
            RowCounter statement = updateStatement.prepare();
            statement.setLong(1, messageId);
            // rowCount is what executes the update, and its result is ignored.
            statement.rowCount();
            if(stopEarly)
                break;
        }

    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character literals are XORed here, with 27.
        if(chars.length < 2)
            chars[0] ^= 27;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 27 : 40 : 42 : 18 : 127;

        return (new String(chars)).intern();
    }
}
