/*
 * A share kind that adds a tag and a comment to the base share record, stored between the owner
 * and the ACL slots through the writeExtra/readExtra hooks and listed by writeExtraNames. It
 * reports its own table name, schema version 2 and a QueryInfo shared by all instances. New folder
 * shares take defaultLabel as their share name and start with share id 0. checkAndGetTag returns
 * the tag only after requireAccess passes for the given access type.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ShareData;

public class FolderShare extends AbstractShare {
    private String tag;
    private String comment;
    /**
     * One QueryInfo shared by every FolderShare and returned by createQueryInfo.
     */
    private static QueryInfo serializer = new QueryInfo();
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_LINK = 2;
    public static final String defaultLabel = decode(toChars(""));
    public static final String typeName = decode(toChars(""));
    private static String[] strings = {decode(toChars("")), decode(toChars(""))};

    @Override
    protected void writeExtra(ValueWriter valueWriter) throws Exception {
        // Tag first, then comment; readExtra reads them back in the same order.
        valueWriter.writeString(this.tag);
        valueWriter.writeString(this.comment);
    }

    @Override
    protected void readExtra(ResultReader resultReader) throws Exception {
        this.tag = resultReader.readString();
        this.comment = resultReader.readString();
    }

    @Override
    protected void writeExtraNames(MessageSink messageSink) {
        // Two entries, one for each value that writeExtra writes.
        messageSink.showMessage(strings[1]);
        messageSink.showMessage(strings[0]);
    }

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
        return 2;
    }

    public String getTag() {
        onLoad();
        return this.tag;
    }

    public String getComment() {
        onLoad();
        return this.comment;
    }

    public void setTag(String tag2) {
        this.tag = tag2;
        delete();
    }

    /**
     * Private, so within this class only the constructor sets the comment.
     */
    private void setComment(String comment2) {
        this.comment = comment2;
        delete();
    }

    FolderShare() {
    }

    public FolderShare(UserAccount handler, ShareData shareData, String str, String str2) throws Exception {
        // The share name is always defaultLabel, not a caller value, and the share id starts at 0.
        super(handler, shareData, defaultLabel);
        setTag(str);
        setComment(str2);
    }

    public String checkAndGetTag(UserAccount handler, String str, int i) throws Exception {
        // Throws a ServiceFault if access of type i is denied. The tag field is then returned
        // directly, without the onLoad() call that getTag() makes.
        requireAccess(handler, str, i);
        return this.tag;
    }

    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 79);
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
                    i = 67;
                    break;
                case 1:
                    i = 53;
                    break;
                case 2:
                    i = 117;
                    break;
                case 3:
                    i = 34;
                    break;
                default:
                    i = 79;
                    break;
            }
            cArr[i2] = (char) (cArr[i2] ^ i);
        }
        return new String(cArr).intern();
    }
}
