/*
 * Adds a label to a text entry. The label is stored after the inherited columns and is what get()
 * returns, while the owner key, table and stats stay those of the text entry.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.MessageSink;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;

class LabeledStringEntry extends StringEntry {
    /**
     * Null until the four-argument constructor sets it or a row is read.
     */
    private String label;
    private static String decodedString = decode(toChars(""));

    @Override
    protected void writeValues(ValueWriter ds) throws Exception {
        super.writeValues(ds);
        // The label goes after the parent's values and onRead reads it at the same position; if
        // the two orders differ, the columns shift.
        ds.writeString(label);
    }

    @Override
    protected void onRead(ResultReader ds) throws Exception {
        super.onRead(ds);
        label = ds.readString();
    }

    @Override
    protected void describe(MessageSink sink) {
        super.describe(sink);
        // This class's own message comes after those of its parent classes.
        sink.showMessage(decodedString);
    }

    /**
     * Empty instance that the store fills from a row.
     */
    public LabeledStringEntry(StringEntryStore owner) {
        super(owner);
    }

    public LabeledStringEntry(String labelText, String text, BaseEntity session, StringEntryStore owner)
        throws Exception {
        super(text, session, owner);
        label = labelText;
    }

    @Override
    public Object get() throws Exception {
        // onLoad runs first so a lazily loaded entry has its label before it is returned; this
        // returns the label, not the inherited text.
        onLoad();

        return label;
    }

    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            // A one-char input has its char XORed here, and decode then applies its position-0 key
            // to the same char.
            chars[0] = (char) (chars[0] ^ 7);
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
                    key = 1;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 7;
                    break;
            }
            // Chars are overwritten in the array passed in, and the result is interned so equal
            // strings share one instance.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
