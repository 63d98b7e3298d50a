/*
 * Persists one long value for an owner, keyed by that owner's id, inside a LongEntryStore's table.
 * Its columns follow those of RecordBase. Each setter marks the record changed, and each getter
 * loads it first. An owner key of 0 makes the entry count as new, and the store uses that when it
 * detaches entries.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.util.ThrowingSupplier;

class LongEntry extends RecordBase implements ThrowingSupplier {
    /**
     * Id of the owning session entity; 0 makes isNew true.
     */
    private long key;
    private long value;
    /**
     * Box of value, built on the first getBoxedValue call and reused after that.
     */
    private Long boxedValue;
    private LongEntryStore owner;
    private static String[] decodedStrings = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    protected void writeValues(ValueWriter ds) throws Exception {
        super.writeValues(ds);
        // Key and value follow the parent's columns, in the same order that onRead reads them.
        ds.writeLong(key);
        ds.writeLong(value);
    }

    @Override
    protected void onRead(ResultReader ds) throws Exception {
        super.onRead(ds);
        key = ds.readLong();
        value = ds.readLong();
    }

    @Override
    protected void describe(MessageSink sink) {
        super.describe(sink);
        // Messages go after the parent's, index 1 before index 0.
        sink.showMessage(decodedStrings[1]);
        sink.showMessage(decodedStrings[0]);
    }

    public long getKey() {
        // Loads a pending row first so the getters never return fields that have not been read
        // yet.
        onLoad();
        return key;
    }

    public long getValue() {
        onLoad();
        return value;
    }

    public void setKey(long val) {
        key = val;
        markChanged();
    }

    public void setValue(long val) {
        value = val;
        markChanged();
    }

    @Override
    protected boolean isNew() throws Exception {
        // A zero key makes the entry new even when the parent says otherwise, for example a blank
        // entry made by the store before setKey.
        return super.isNew() || getKey() == 0;
    }

    public LongEntry(LongEntryStore store) {
        owner = store;
    }

    public LongEntry(long val, BaseEntity session, LongEntryStore store)
        throws Exception {
        // The session must also implement Resolvable, or the cast throws. Its resolved account
        // becomes the record id through RecordBase, and the session's own id becomes the key. For
        // session id 42 and value 7, the key is 42 and the value is 7.
        super(((Resolvable) session).resolve());
        setKey(session.getId());
        setValue(val);
        owner = store;
    }

    public Object get() throws Exception {
        // Returns the boxed value, which PersistentLongMap also uses as the map key.
        return getBoxedValue();
    }

    public Long getBoxedValue() {
        if (boxedValue == null) {
            // Built once; later calls return this same Long.
            boxedValue = new Long(getValue());
        }

        return boxedValue;
    }

    @Override
    public String getTableName() {
        // Table name and stats come from the owning store, so all entries of one store share its
        // table and its QueryInfo.
        return owner.tableName();
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return owner.getStats();
    }

    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            // A one-char input has its char XORed here before decode applies its position-0 key.
            chars[0] = (char) (chars[0] ^ 60);
        }

        return chars;
    }

    // XOR-decodes an obfuscated literal with a five-value repeating key
    private static String decode(char[] chars) {
        int n = chars.length;

        for (int idx = 0; idx < n; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 60;
                    break;
            }
            // Overwrites the passed array in place; the interned result is shared by equal
            // strings.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
