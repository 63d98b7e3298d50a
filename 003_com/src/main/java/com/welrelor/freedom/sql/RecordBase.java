/*
 * Base for EntityRecord rows that store an owning account id after the parent's columns and can
 * resolve that id to a UserAccount. New ids come from the runtime monitor, and the session is
 * DatabaseManager's queue. Checked failures during lazy loading are rethrown unchecked, so getters
 * need no throws clause.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.RecordSource;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.util.WrappedRuntimeException;

/**
 * JDBC Record instances that include an accountId column.
 * 
 */
public abstract class RecordBase extends EntityRecord implements Resolvable {
    /**
     * Owning account id; it must be nonzero before the record can be written.
     */
    private long recordId;
    private static String[] decodedStrings = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    protected void writeValues(ValueWriter writer) throws Exception {
        super.writeValues(writer);

        // A zero id stops the write with decodedStrings[1] as the message. A record must be built
        // with an account, or given one through setRecordId, before it is saved.
        if (recordId == 0) {
            throw new Exception(decodedStrings[1]);
        }

        writer.writeLong(recordId);
    }

    @Override
    protected void onRead(ResultReader ds) throws Exception {
        super.onRead(ds);
        // Read at the same position where writeValues writes it, after the parent's columns.
        recordId = ds.readLong();
    }

    @Override
    protected void describe(MessageSink sink) {
        super.describe(sink);
        // Adds decodedStrings[0] after the parent's messages.
        sink.showMessage(decodedStrings[0]);
    }

    @Override
    protected long nextId() throws Exception {
        // New record ids come from the runtime monitor, not from the database.
        return RuntimeState.getMonitor().next();
    }

    @Override
    protected RecordSource getSession() {
        return DatabaseManager.getQueue();
    }

    public long getRecordId() {
        // onLoad runs first so a lazily loaded record returns its stored id rather than 0.
        onLoad();
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
        markChanged();
    }

    public UserAccount resolve() throws Exception {
        // getRecordId loads the record before the handler looks up the account.
        return DatabaseManager.getHandler().findUserClassById(getRecordId());
    }

    @Override
    public void onLoad() {
        try {
            super.onLoad();
        } catch (Exception ex) {
            // Wrapping lets onLoad, and every getter that calls it, skip checked exceptions.
            throw new WrappedRuntimeException(ex);
        }
    }

    public long getVersion() throws Exception {
        // Returns the record's own id as its version.
        return getId();
    }

    public RecordBase() {
    }

    public RecordBase(UserAccount userAccount) throws Exception {
        // Copies the account's id into recordId and marks the record changed.
        setRecordId(userAccount.getId());
    }

    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            // A one-char input has its char XORed here before decode applies its position-0 key.
            chars[0] = (char) (chars[0] ^ 53);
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
                    key = 31;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 53;
                    break;
            }
            // Overwrites the passed array in place; the result is interned.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
