/*
 * Record type whose write, read and describe hooks only delegate to RecordBase, adding no fields
 * of its own. It supplies a table name built once at class load, and a single QueryInfo shared by
 * all instances.
 */
package com.welrelor.freedom.cache;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.sql.RecordBase;

public class MailAccountTask extends RecordBase {

    /**
     * Table name built once through toChars and decode and returned by every getTableName call.
     */
    private static String tag = decode(toChars(""));
    /**
     * One descriptor for the whole class, so createQueryInfo hands every instance the same object.
     */
    private static QueryInfo descriptor = new QueryInfo();

    @Override
    protected void writeValues(ValueWriter output) throws Exception {
        // Delegates unchanged, so the written fields and their order come entirely from
        // RecordBase, as do the reads in onRead below.
        super.writeValues(output);
    }

    @Override
    protected void onRead(ResultReader input) throws Exception {
        super.onRead(input);
    }

    @Override
    protected void describe(MessageSink sink) {
        super.describe(sink);
    }

    @Override
    public String getTableName() {
        return tag;
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return descriptor;
    }

    /**
     * A one-character input has its character XORed with '7', and longer input is returned
     * unchanged.
     */
    private static char[] toChars(String input) {

        char[] chars = input.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '7');
        }

        return chars;
    }

    private static String decode(char[] input) {

        // Each character is XORed in place with a key picked by its index modulo 5, so index 7
        // uses the key of index 2. The string is interned before it is returned.
        for (int ii = 0, iL = input.length; ii < iL; ii++) {
            int key;
            switch (ii % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 55;
                    break;
            }
            input[ii] = (char) (input[ii] ^ key);
        }

        return new String(input).intern();
    }
}
