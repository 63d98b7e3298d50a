/*
 * The plain share kind. It adds no values to the base share record, only its own table name,
 * schema version 1 and a QueryInfo shared by all instances. It is built from a SharedLink and
 * marked Serializable.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.common.ShareData;

import java.io.Serializable;

public class SimpleShare extends AbstractShare implements Serializable {
    /**
     * One QueryInfo shared by every SimpleShare and returned by createQueryInfo.
     */
    private static QueryInfo serializer = new QueryInfo();
    public static final String typeName = decode(toChars(""));

    @Override
    protected QueryInfo createQueryInfo() {
        return serializer;
    }

    @Override
    public String getTableName() {
        return typeName;
    }

    @Override
    protected int schemaVersion() {
        return 1;
    }

    @Override
    protected boolean isDirty() throws Exception {
        // A share whose id is still 0 counts as dirty even when the base class reports no change.
        if (super.isDirty() || getShareId() == 0) {
            return true;
        }
        return false;
    }

    SimpleShare(SharedLink link, ShareData shareData, String str) throws Exception {
        // Takes the share id and the account from the link.
        super(link, shareData, str);
    }

    SimpleShare() {
    }

    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 4);
        }
        return charArray;
    }

    // Reverses the XOR mask applied to string constants.
    private static String decode(char[] cArr) {
        int i;
        int length = cArr.length;
        // Each char is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        for (int i2 = 0; length > i2; i2++) {
            switch (i2 % 5) {
                case 0:
                    i = 18;
                    break;
                case 1:
                    i = 95;
                    break;
                case 2:
                    i = 92;
                    break;
                case 3:
                    i = 10;
                    break;
                default:
                    i = 4;
                    break;
            }
            cArr[i2] = (char) (cArr[i2] ^ i);
        }
        return new String(cArr).intern();
    }
}
