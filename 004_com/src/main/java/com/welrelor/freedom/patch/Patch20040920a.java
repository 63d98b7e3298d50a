/*
 * Executes an update for outer rows whose id finds no row in a second query. The outer query
 * yields (matchId, id) pairs, and for each pair the lookup query is bound to id. If the lookup
 * returns nothing, the update runs bound to matchId. The three statements are built once and
 * prepared again for each use.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040920a implements ContextPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        ctx.getRegistry().log(1, new StringBuffer(encoded[0]).append(getClass().getName()).append(encoded[3]).toString());
        SimpleUpdate update = new SimpleUpdate(encoded[2]);
        SimpleQuery query = new SimpleQuery(encoded[4]);
        SimpleQuery query2 = new SimpleQuery(encoded[1]);
        // Each outer row costs one lookup query, plus one update when that lookup is empty.
        for(ResultSet results = query.prepare().queryResults(); results.next();) {
            long matchId = results.getLong(1);
            long id = results.getLong(2);
            ResultSetSource resultsSource2 = query2.prepare();
            resultsSource2.setLong(1, id);
            ResultSet results2 = resultsSource2.queryResults();
            // Only whether a first row exists matters, and none of its columns are read.
            if(!results2.next()) {
                RowCounter statement = update.prepare();
                statement.setLong(1, matchId);
                statement.rowCount();
            }
            // The inner result set is closed every iteration, so lookups don't pile up open
            // cursors while the outer query is still being read.
            results2.close();
            // With stopEarly, only the first outer row is checked and possibly updated.
            if(stopEarly)
                break;
        }
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A single-character literal is XORed with 4, and longer ones are returned as given.
        if(chars.length < 2)
            chars[0] ^= 4;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 4 : 47 : 23 : 10 : 39;

        return (new String(chars)).intern();
    }
}
