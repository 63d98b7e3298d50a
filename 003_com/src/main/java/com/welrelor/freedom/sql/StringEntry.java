/*
 * Persists one text value for an owner, keyed by that owner's id, in a StringEntryStore's table,
 * after the RecordBase columns. Each setter marks the record changed, each getter loads it first,
 * and an owner key of 0 makes it new. The table name and stats come from the owning store, so all
 * entries of a store share them.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.util.ThrowingSupplier;

class StringEntry extends RecordBase implements ThrowingSupplier {
    /**
     * Null until set or read from a row.
     */
    private String text;
    /**
     * Id of the owning session entity; 0 makes isNew true.
     */
    private long key;
    private StringEntryStore owner;
    private static String[] decodedStrings = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    protected void writeValues(ValueWriter ds) throws Exception {
        super.writeValues(ds);
        // Key then text follow the parent's columns; onRead must read them in this same order.
        ds.writeLong(key);
        ds.writeString(text);
    }

    @Override
    protected void onRead(ResultReader ds) throws Exception {
        super.onRead(ds);
        key = ds.readLong();
        text = ds.readString();
    }

    @Override
    protected void describe(MessageSink sink) {
        super.describe(sink);
        // Messages go after the parent's, index 1 before index 0.
        sink.showMessage(decodedStrings[1]);
        sink.showMessage(decodedStrings[0]);
    }

    public long getKey() {
        // Loads a pending row first so fields are filled before they are returned.
        onLoad();
        return key;
    }

    public String getText() {
        onLoad();
        return text;
    }

    public void setKey(long newKey) {
        key = newKey;
        markChanged();
    }

    public void setText(String val) {
        text = val;
        markChanged();
    }

    @Override
    protected boolean isNew() throws Exception {
        // A zero key makes the entry new even when the parent says otherwise, for example a blank
        // entry made by the store before setKey.
        return super.isNew() || getKey() == 0;
    }

    public StringEntry(StringEntryStore store) {
        owner = store;
    }

    public StringEntry(String val, BaseEntity session, StringEntryStore store)
        throws Exception {
        // The session must also implement Resolvable, or the cast throws. Its account becomes the
        // record id, and the session id becomes the key. For session 42 with "a", the key is 42
        // and the text is "a".
        super(((Resolvable) session).resolve());
        setKey(session.getId());
        setText(val);
        owner = store;
    }

    public Object get() throws Exception {
        // Returns the text; LabeledStringEntry overrides this to return its label instead.
        return getText();
    }

    @Override
    public String getTableName() {
        // Table name and stats come from the owning store, so all entries of one store share its
        // QueryInfo.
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
            chars[0] = (char) (chars[0] ^ 36);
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
                    key = 97;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 36;
                    break;
            }
            // Overwrites the passed array in place; the result is interned.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
