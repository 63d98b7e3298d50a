package com.welrelor.db;

import com.welrelor.connpool.ConnectionManager;
import com.welrelor.db.query.Query;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.util.LogFacade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides record factory methods.
 */
public abstract class RecordRegistry {

    protected abstract Connection
        getConnection() throws Exception;

    public TypedRecord findById(long id, int type)
        throws Exception {
        TypedRecord record = null;
        try {
            record = (TypedRecord)getSession().findRecord(id);
        } catch(ClassCastException cce) {
            LogFacade.logError(4, strings[1], cce);
        }
        if(record == null) {
            Query q = getQuery(type);
            Query.useConnection(ConnectionManager.getInstance());
            ResultSetSource src = q.create();
            src.bindLong(1, id);
            ResultSet rs = src.queryResults();
            if(rs.next()) {
                return readRecord(rs);
            } else {
                return null;
            }
        } else {
            if(record.isDeleted())
                throw new RecordException(getSql(type),
                                          id,
                                          true);
            else return record;
        }
    }

    public TypedRecord readRecord(ResultSet rs)
        throws Exception {
        long id = rs.getLong(1);
        TypedRecord record = null;
         try {
            record = (TypedRecord)getSession().findRecord(id);
        } catch(ClassCastException cce) {
            LogFacade.logError(4, strings[1], cce);
        }
        if(record == null) {
            int type = rs.getInt(strings[0]);
            record = createRecord(type);
            record.readFrom(rs, id, type);
            if(PersistentObject.flipCount == 0)
                return record;
        }
        if(record.isDeleted())
            throw new RecordException(getSql(record.getTypeCode()),
                                      id,
                                      true);
        return record;
    }

    protected abstract RecordSession getSession() throws Exception;

    public abstract TypedRecord createRecord(int typeCode)
        throws Exception;

    private Map caches = new Hashtable();

    private ClassCache getClassCache() {
        ClassCache cache = (ClassCache) caches.get(getClass().getName());
        if(cache == null) {
            cache = new ClassCache();
            caches.put(getClass().getName(), cache);
        }
        return cache;
    }

    public String getSql(int type)
        throws Exception {
        return getClassCache().tableName(type);
    }

    private Query getQuery(int type)
        throws Exception {
        return getClassCache().query(type);
    }

    private class ClassCache {

        String tableName(int typeCode) throws Exception {
            if(tableNames[typeCode] == null) {
                TypedRecord instance = createRecord(typeCode);
                tableNames[typeCode] = instance.getTableName();
            }
            return tableNames[typeCode];
        }

        private String[] tableNames = new String[128];

        Query query(int typeCode) throws Exception {
            Query q = queries[typeCode];
            if(q == null) {
                q = new Query(strings[1] + tableName(typeCode) + strings[0]);
                queries[typeCode] = q;
            }
            return q;
        }

        private Query[] queries = new Query[128];

        private static String[] strings = {
            decodeChars(toKeyChars("")),
            decodeChars(toKeyChars(""))
        };

        private static char[] toKeyChars(String str) {
            char[] chars = str.toCharArray();
            if(chars.length < 2) {
                chars[0] ^= '\u0006';
            }
            return chars;
        }

        private static String decodeChars(char[] chars) {
            for(int i = 0, n = chars.length; i < n; i++) {
                chars[i] ^=
                    "~1~\u000f\u0006".charAt(i % "~1~\u000f\u0006".length());
            }
            return new String(chars).intern();
        }
    }

    private static String[] strings = {
        decodeChars(toKeyChars("")),
        decodeChars(toKeyChars("")),
    };

        private static char[] toKeyChars(String str) {
            char[] chars = str.toCharArray();
            if(chars.length < 2) {
                chars[0] ^= '#';
            }
            return chars;
        }

        private static String decodeChars(char[] chars) {
            for(int i = 0, n = chars.length; i < n; i++) {
                chars[i] ^=
                    "\u0006\\\u0015@#".charAt(i % "\u0006\\\u0015@#".length());
            }
            return new String(chars).intern();
        }
}
