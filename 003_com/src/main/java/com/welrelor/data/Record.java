/*
 * Base for versioned entity records: writing adds the subclass's schema version after the parent's
 * values, and reading takes an int from the same position and rejects the row when it differs from
 * schemaVersion(). Inserting with a caller-chosen id is refused with an exception, and describe
 * adds one message after the parent's description.
 */
package com.welrelor.data;

import java.sql.Connection;

public abstract class Record extends EntityRecord {

    protected int version;

    @Override
    public void insertWithId(Connection conn, long newId) throws Exception {
        throw new Exception(strings[1]);
    }

    @Override
    protected void writeValues(ValueWriter writer) throws Exception {
        super.writeValues(writer);
        // Written after the parent's values, so onRead must read it at the same point, right after
        // super.onRead.
        writer.writeInt(schemaVersion());
    }

    @Override
    protected void onRead(ResultReader reader) throws Exception {
        super.onRead(reader);
        this.version = reader.readInt();
        // A row stored with version 2 but read by a class whose schemaVersion() returns 3 fails
        // here, and the message names the class, table and id.
        if (version != schemaVersion()) {
            throw new Exception(strings[4] +
                    getClass().getName() + strings[9] +
                    schemaVersion() + strings[5] +
                    strings[3] + getTableName() + strings[7] +
                    getId() + strings[2] +
                    version + strings[6] +
                    strings[8]);
        }
    }

    @Override
    protected void describe(MessageSink target) {
        super.describe(target);
        target.showMessage(strings[0]);
    }

    /**
     * Subclasses return the version written into each row; RecordLoader also passes versions to
     * createRecord to pick table names.
     */
    protected abstract int schemaVersion();
    private static String strings[] = {
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars(""))
    };


    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x1c;
        return chars;
    }
    /**
     * Each char is XORed with one of five keys chosen by its index mod 5, and the result is
     * interned so equal texts share one instance.
     */
    private static String fromChars(char[] chars) {
        char[] cs = chars;
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i%5) {
                case 0: cs[i] ^= 0x15; break;
                case 1: cs[i] ^= 0x0e; break;
                case 2: cs[i] ^= 0x08; break;
                case 3: cs[i] ^= 0x4e; break;
                default: cs[i] ^= 0x1c; break;
            }
        }
        String decrypted = new String(cs);
        return decrypted.intern();
    }
}
