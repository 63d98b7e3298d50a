/*
 * Stores StringEntry rows in the table named at construction, with a fixed key column that holds
 * each entry's owner key. It creates blank entries to fill from rows and gives all its entries one
 * shared QueryInfo. It reads and writes the owner id through the entry's key field. The
 * package-level tableName and getStats let entries in this package reach these values.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.QueryInfo;

class StringEntryStore extends EntryStoreBase {
    /**
     * Table name from the constructor; getTableName returns it unchanged.
     */
    String name;
    /**
     * One instance per store, returned by each entry's createQueryInfo.
     */
    private QueryInfo stats = new QueryInfo();
    private static String decodedString = decodeString(toXorChars(""));

    StringEntryStore(String tableName) {
        name = tableName;
    }

    @Override
    protected EntityRecord createEmpty() throws Exception {
        // Subclasses override this to make loaded rows a richer entry type, as
        // LabeledStringEntryStore does.
        return new StringEntry(this);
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
        // The untyped entry must be a StringEntry, or the cast throws ClassCastException; setKey
        // also marks it changed.
        StringEntry le = (StringEntry) entry;
        le.setKey(ownerId);
    }

    @Override
    protected long fetchOwnerId(Object entry) throws Exception {
        // Reads the key through getKey, which loads the entry first.
        return ((StringEntry) entry).getKey();
    }

    QueryInfo getStats() {
        return stats;
    }

    String tableName() {
        // Exposes the protected table name to entries in the same package.
        return getTableName();
    }

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            // A one-char input has its char XORed here before decodeString applies its position-0
            // key.
            chars[0] = (char) (chars[0] ^ 93);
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
                    key = 53;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 93;
                    break;
            }
            // Overwrites the passed array in place; the result is interned.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
