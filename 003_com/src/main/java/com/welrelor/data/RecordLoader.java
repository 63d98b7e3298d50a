/*
 * Loads Record objects by id, first asking the RecordSource from getSource() for a known instance
 * and otherwise querying the table for the given schema version. readRecord turns the current
 * ResultSet row into a Record, reusing a known instance for the key in column 1 or else building
 * one with createRecord from the row's own version column. Table names and query texts per schema
 * version are cached lazily in a RecordCache kept for each concrete loader class. A known instance
 * marked deleted leads to RecordNotFoundException instead of being returned.
 */
package com.welrelor.data;

import com.welrelor.data.pool.ConnectionManager;
import com.welrelor.sql.QueryStatement;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;

public abstract class RecordLoader {

    /**
     * Keyed by getClass().getName(), so each loader subclass gets its own RecordCache.
     */
    private Map cacheMap = new Hashtable();

    public RecordLoader() { }

    public Record loadRecord(long id, int schemaVersion) throws Exception {
        Record rec = null;
        try {
            // A known entity that is not a Record is logged and treated as absent, so the lookup
            // falls through to the database query.
            rec = (Record) getSource().findRecord(id);
        }
        catch (ClassCastException e) {
            Log.logMessageAndError(4, strings[0], e);
        }
        if (rec == null) {
            QueryStatement stmt = getQuery(schemaVersion);
            // The provider is set statically on QueryStatement before prepare(), so the prepared
            // query draws on the ConnectionManager singleton.
            QueryStatement.setProvider(ConnectionManager.getInstance());
            ResultSetQuery query = stmt.prepare();
            // Parameter 1 is the id, and only the first row of the result is used.
            query.setLong(1, id);
            ResultSet rs = query.executeQuery2();
            if (rs.next()) {
                // readRecord checks the source again by the row's key, so a known instance still
                // wins over the freshly read row.
                return readRecord(rs);
            }
            else {
                return null;
            }
        }
        else {
            // A cached instance marked deleted is reported as not found, using the table name for
            // the caller's schema version.
            if (rec.isDeleted()) throw new RecordNotFoundException(
                    getTableName(schemaVersion), id, true);
            return rec;
        }
    }

    public Record readRecord(ResultSet rs) throws Exception {
        // Column 1 of the row must hold the key.
        long key = rs.getLong(1);
        Record rec = null;

        try {
            rec = (Record) getSource().findRecord(key);
        }
        catch (ClassCastException e) {
            Log.logMessageAndError(4, strings[0], e);
        }

        if (rec == null) {
            // The version stored in the row, not the one the caller asked for, chooses which
            // subclass createRecord builds.
            int clsVersion = rs.getInt(strings[1]);
            rec = createRecord(clsVersion);
            rec.readFromKeyVersion(rs, key, clsVersion);
            // Unless BaseEntity.flag is set, a freshly read record is returned without the deleted
            // check.
            if (!BaseEntity.flag) return rec;
        }
        if (rec.isDeleted()) throw new RecordNotFoundException(
                getTableName(rec.schemaVersion()), key, true);
        return rec;
    }

    protected abstract RecordSource getSource() throws Exception;

    protected abstract Connection openConnection() throws Exception;

    public abstract Record createRecord(int schemaVersion) throws Exception;

    /**
     * Creates and stores the cache on first use for this loader class.
     */
    private RecordCache getClassCache() {
        RecordCache cache = (RecordCache) cacheMap.get(getClass().getName());
        if (cache == null) {
            cache = new RecordCache();
            cacheMap.put(getClass().getName(), cache);
        }
        return cache;
    }
    public String getTableName(int schemaVersion) throws Exception {
        return getClassCache().nameOf(schemaVersion);
    }
    private QueryStatement getQuery(int schemaVersion) throws Exception {
        return getClassCache().queryOf(schemaVersion);
    }


    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x6f;
        return chars;
    }
    private static String fromChars(char[] chars) {
        char[] cs = chars;
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i%5) {
                case 0: cs[i] ^= 0x51; break;
                case 1: cs[i] ^= 0x79; break;
                case 2: cs[i] ^= 0x61; break;
                case 3: cs[i] ^= 0x75; break;
                default: cs[i] ^= 0x6f; break;
            }
        }
        String decrypted = new String(cs);
        return decrypted.intern();
    }

    private class RecordCache {

        /**
         * Indexed directly by schema version, so versions must fall within 0..127; any other value
         * throws ArrayIndexOutOfBoundsException.
         */
        String[] names = new String[128];
        QueryStatement[] queries = new QueryStatement[128];

        String nameOf(int schemaVersion) throws Exception {
            // The name comes from a Record built with createRecord just for this, so naming costs
            // one instance per version, once.
            if (names[schemaVersion] == null) {
                Record rec = createRecord(schemaVersion);
                names[schemaVersion] = rec.getTableName();
            }
            return names[schemaVersion];
        }

        QueryStatement queryOf(int schemaVersion) throws Exception {
            QueryStatement stmt = queries[schemaVersion];
            if (stmt == null) {
                // The query text wraps the cached table name between two fixed fragments and is
                // kept for reuse by later loads of that version.
                stmt = new QueryStatement(strings[1] +
                        nameOf(schemaVersion) + strings[0]);
                queries[schemaVersion] = stmt;
            }
            return stmt;
        }
        private static String strings[] = {
                fromChars(toChars("")),
                fromChars(toChars(""))
         };


        private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) chars[0] ^= 0x7;
            return chars;
        }
        private static String fromChars(char[] chars) {
            char[] cs = chars;
            for (int i = 0, len = chars.length; i < len; i++) {
                switch (i%5) {
                    case 0: cs[i] ^= 0x77; break;
                    case 1: cs[i] ^= 0x61; break;
                    case 2: cs[i] ^= 0x7b; break;
                    case 3: cs[i] ^= 0x16; break;
                    default: cs[i] ^= 0x07; break;
                }
            }
            String decrypted = new String(cs);
            return decrypted.intern();
        }
    }


    private static String strings[] = {
            fromChars(toChars("")),
            fromChars(toChars(""))
     };
}
