/*
 * Lower-cases one text column across a table in two passes. The first pass reads (id, name) rows
 * and buffers every name whose lower-case form differs, keyed by id. Only after that result set is
 * exhausted does the second pass run one update per buffered entry, so no writes are issued while
 * the read cursor is open. When PatchDbUtil.stopEarly is set, each pass handles a single row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Patch20040920 implements ContextPatch {
    /**
     * Statement texts and log fragments are decoded once at class load by passing each literal
     * through toChars and then decrypt, and apply refers to them only by index.
     */
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        ctx.getRegistry().log(1, new StringBuffer(encoded[2]).append(getClass().getName()).append(encoded[1]).toString());
        Map toUpdate = new HashMap();
        SimpleQuery select = new SimpleQuery(encoded[0]);
        SimpleUpdate update = new SimpleUpdate(encoded[3]);
        ResultSet results;
        for(results = select.prepare().queryResults(); results.next();) {
            long id = results.getLong(1);
            String name = results.getString(2);
            // Names already in lower case are skipped, so a rerun queues nothing; "Abc" is queued
            // as "abc", but "abc" is not. If an id repeats, the later name replaces the earlier
            // one in the map.
            if(!name.toLowerCase().equals(name))
                toUpdate.put(new Long(id), name.toLowerCase());
            if(stopEarly)
                break;
        }

        for(Map.Entry entry : (Set<Map.Entry>) toUpdate.entrySet()) {
            Long key = (Long)entry.getKey();
            String value = (String)entry.getValue();
            // Each entry gets a freshly prepared statement with the new name as parameter 1 and
            // the id as parameter 2; rowCount executes it, and the count is discarded.
            RowCounter statement = update.prepare();
            statement.setString(1, value);
            statement.setLong(2, key.longValue());
            statement.rowCount();
            if(stopEarly)
                break;
        }
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character literal is changed here, by XOR with 101; longer input passes
        // through untouched.
        if(chars.length < 2)
            chars[0] ^= 101;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 101 : 125 : 42 : 87 : 4;

        // Interning makes equal decoded strings share one instance.
        return (new String(chars)).intern();
    }
}
