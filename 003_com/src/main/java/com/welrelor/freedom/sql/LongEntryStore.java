/*
 * Stores LongEntry rows in the table named at construction and pairs a fixed key column with each
 * entry's owner key. It creates blank entries for loading and gives all its entries one shared
 * QueryInfo. It reads and writes the owner id through the entry's key field. The package-level
 * tableName and getStats let entries reach these values.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.QueryInfo;

class LongEntryStore extends EntryStoreBase {
    /**
     * Table name from the constructor; getTableName returns it unchanged.
     */
    String name;
    /**
     * One instance per store, returned by each entry's createQueryInfo.
     */
    private QueryInfo stats = new QueryInfo();
    private static String decodedString = decodeString(toXorChars(""));

    LongEntryStore(String tableName) {
        name = tableName;
    }

    @Override
    protected EntityRecord createEmpty() throws Exception {
        return new LongEntry(this);
    }

    @Override
    protected String getTableName() {
        return name;
    }

    @Override
    protected String getKeyColumn() {
        return decodedString;
    }

    @Override
    protected void setOwnerId(Object entry, long ownerId)
        throws Exception {
        // The untyped entry must be a LongEntry, or the cast throws ClassCastException.
        // PersistentLongMap passes 0 here to detach replaced or removed entries.
        LongEntry le = (LongEntry) entry;
        le.setKey(ownerId);
    }

    @Override
    protected long fetchOwnerId(Object entry) throws Exception {
        // Reads the key through getKey, which loads the entry first.
        return ((LongEntry) entry).getKey();
    }

    QueryInfo getStats() {
        return stats;
    }

    String tableName() {
        // Exposes the protected table name to LongEntry in the same package.
        return getTableName();
    }

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 21);
        }

        return chars;
    }

    // XOR-decodes an obfuscated literal with a five-value repeating key
    private static String decodeString(char[] chars) {
        int n = chars.length;

        for (int idx = 0; idx < n; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 21;
                    break;
            }
            // Overwrites the passed array in place and returns an interned string.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
