/*
 * Loads ExternalMailAccount records through two table statements held by one shared instance.
 * getObject runs the transient statement with an id as its first parameter and fails when no row
 * comes back, while listIds runs the persistent statement with a parent id and returns the rows
 * found. Both statements share one SQL body and one entity factory; they differ only in what
 * configure sends to the message sink.
 */
package com.welrelor.freedom.cache;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.sql.ConnectedStatementBase;

/**
 * Lookups of account records by id or by parent
 * 
 * 
 */
public class ObjectCache {

    private CacheTable persistentTable = null;

    private CacheTable transientTable = null;

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static ObjectCache instance = null;

    /**
     * Default constructor is private: use singleton accessor
     */
    private ObjectCache() {
        // Inner-class instances are bound to this object; the flag decides whether configure also
        // emits the persistent-only label.
        persistentTable = this.new CacheTable(true);
        transientTable = this.new CacheTable(false);
    }

    /**
     * Get singleton instance
     * @return instance
     */
    public static ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    /**
     * Load an object
     * @param objectId id to find
     * @return new object
     * @throws FreedomObjectNotFoundException if object does not exist
     */
    public ExternalMailAccount getObject(long objectId) throws Exception {
        ListQuery query = transientTable.query();
        query.setLong(1, objectId);
        // first() yields null when no row matches, and that null is turned into a not-found
        // exception carrying the id instead of being returned.
        ExternalMailAccount account = (ExternalMailAccount) query.first();
        if (account == null) {
            throw new FreedomObjectNotFoundException(objectId);
        }
        return account;
    }

    /**
     * List records under a parent
     * @param parentId parent to examine
     * @return array of results
     */
    public Object[] listIds(long parentId) throws Exception {
        ListQuery query = persistentTable.query();
        query.setLong(1, parentId);
        // The query's list is copied into a plain Object array for callers.
        return query.list().toArray();
    }

    /**
     * Table statement
     *  
     * 
     */
    private class CacheTable extends ConnectedStatementBase {

        /**
         * Set once by the constructor: true for the statement used by listIds, false for the one
         * used by getObject.
         */
        boolean persistent = false;

        protected CacheTable(boolean persistentParam) {
            persistent = persistentParam;
        }

        @Override
        protected String getSqlBody() {
            return ExternalMailAccount.typeName;
        }

        @Override
        protected EntityRecord createEntity() {
            return new ExternalMailAccount();
        }

        /**
         * The persistent statement sends labels[0] to the sink first; the transient statement
         * sends only labels[1].
         */
        @Override
        protected void configure(MessageSink dest) {
            if (persistent) {
                dest.showMessage(labels[0]);
                if(ExternalMailAccount.counter==0)return;
            }
            dest.showMessage(labels[1]);
        }
        private static String[] labels;
        static {
            // Both labels are built once at class load, before either statement can be configured.
            String[] labelData= { decodeString(decodeChars("")), decodeString(decodeChars("")) };
            ObjectCache.CacheTable.labels=labelData;
        }

        private static char[] decodeChars(String s) {
            char[] ac=s.toCharArray();
            char[] ac1=ac;
            if (ac1.length<2)ac1[0]=(char)(ac1[0]^97);
            return ac1;
        }
        /**
         * Rebuilds text by XORing each char in place with a key chosen by its index mod 5, so
         * index 7 uses key 106 because 7 mod 5 is 2; the result is interned.
         */
        private static String decodeString(char[] ac){
            char[] ac1=ac;
            int i = 0;
            for (int j = ac1.length; j>i; i++) {
                char ac2[]=ac1;
                int k = i;
                char c=ac1[i];
                int l;
                switch(i%5){
                    case 0:
                        l=80;
                        break;
                    case 1:
                        l=4;
                        break;
                    case 2:
                        l=106;
                        break;
                    case 3:
                        l=62;
                        break;
                    default:
                        l=97;
                }
                ac2[k]=(char)(c^l);
            }
            return new String(ac1).intern();
        }
    }

}
