/*
 * Adds a type-code column after the parent's columns, binding it after the parent's values and
 * reading it back after the parent's columns. A row whose stored code differs from the subclass's
 * code fails the read before it is cached. Registering with a connection and id is refused.
 */
package com.welrelor.db;

import java.sql.Connection;

public abstract class TypedRecord extends DbRecord {

    /**
     * Always throws, whatever the connection and id.
     */
    public void register(Connection con, long id)
        throws Exception {
        throw new Exception(strings[9]);
    }

    protected void bindValues(ParamSetter binder)
        throws Exception {
        super.bindValues(binder);
        // Bound after the parent's values, matching the type column's place after the parent's
        // columns in describe.
        binder.setInt(getTypeCode());
    }

    protected void readColumns(RowReader reader)
        throws Exception {
        super.readColumns(reader);
        // Read after the parent's columns in the same order, so after a successful read the field
        // equals getTypeCode().
        typeCode = reader.readInt();
        if(typeCode != getTypeCode()) {
            // The message carries the class name, both codes, the table name and the id.
            throw new Exception(strings[6]
                + getClass().getName()
                + strings[0]
                + getTypeCode()
                + strings[2]
                + strings[5]
                + getTableName()
                + strings[3]
                + getId() + strings[1]
                + typeCode + strings[4]
                + strings[7]
            );
        }
    }

    protected int typeCode;

    protected abstract int getTypeCode();

    protected void describe(MessageSink sink) {
        super.describe(sink);
        // Logged after the parent's columns, so the type column follows them.
        sink.log(strings[8]);
    }

    private static String[] strings = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

        private static char[] toXorChars(String str) {
            char[] chars = str.toCharArray();
            if(chars.length < 2)
                chars[0] ^= (char)((86));
            return chars;
        }

        /**
         * XORs each character in place with the repeating five-character key at i modulo its
         * length, then interns the resulting string.
         */
        private static String decode(char[] chars) {
            for(int i = 0, n = chars.length; i < n; i++) {
                chars[i] ^= (char)
                    ((int) ";I:\u0017V".charAt(i % ";I:\u0017V".length()));
            }
            return new String(chars).intern();
        }
}
