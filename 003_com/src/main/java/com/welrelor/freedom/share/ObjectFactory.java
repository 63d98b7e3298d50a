/*
 * Turns a numeric record type code into a new, empty record of the matching sync class for the row
 * mapper. One instance is created when the class loads and handed out by getInstance. createRecord
 * is the only behavior: a switch from code to class that rejects any code it does not list.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.Record;
import com.welrelor.freedom.sql.RowMapper;

/**
 * Instantiates records by type code
 */
public class ObjectFactory extends RowMapper {

    /**
     * Private so that the static instance is the only one.
     */
    private ObjectFactory() {
    }

    public static ObjectFactory getInstance() {
        return instance;
    }

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    public static final int TYPE_6 = 6;

    public static final int TYPE_7 = 7;

    public static final int TYPE_8 = 8;

    public static final int TYPE_9 = 9;

    public static final int TYPE_10 = 10;

    /**
     * Codes are not contiguous: 11, 12 and 16 have no constant, and createRecord rejects them.
     */
    public static final int TYPE_13 = 13;

    public static final int TYPE_14 = 14;

    public static final int TYPE_15 = 15;

    public static final int TYPE_17 = 17;

    public static final int TYPE_18 = 18;

    public static final int TYPE_19 = 19;

    public static final int TYPE_20 = 20;

    public static final int TYPE_21 = 21;

    public static final int TYPE_22 = 22;

    public static final int TYPE_23 = 23;

    public static final int TYPE_24 = 24;

    public static final int TYPE_25 = 25;

    /**
     * Equals Long.MAX_VALUE; public and mutable, and not read anywhere in this class.
     */
    static public long expiry = 9223372036854775807L;

    static private ObjectFactory instance;

    @Override
    public Record createRecord(int typeCode) throws Exception {
        // Each call returns a new object, so callers never share a record; code 13 gives a
        // MailFolderItem, while 11 falls to the default branch.
        switch(typeCode) {
        case TYPE_1:
            return new com.welrelor.freedom.sync.ContactSync();
        case TYPE_2:
            return new com.welrelor.freedom.sync.ContactsFolderItem();
        case TYPE_3:
            return new com.welrelor.freedom.sync.StoredMessage();
        case TYPE_4:
            return new com.welrelor.freedom.sync.MessageBoardSync();
        case TYPE_5:
            return new com.welrelor.freedom.sync.MessageBoardFolder();
        case TYPE_6:
            return new com.welrelor.freedom.sync.MailFolder();
        case TYPE_7:
            return new com.welrelor.freedom.sync.MailItem();
        case TYPE_8:
            return new com.welrelor.freedom.sync.CalendarFolderSync();
        case TYPE_9:
            return new com.welrelor.freedom.sync.CalendarItem();
        case TYPE_10:
            return new com.welrelor.freedom.sync.CalendarTodo();
        case TYPE_13:
            return new com.welrelor.freedom.sync.MailFolderItem();
        case TYPE_14:
            return new com.welrelor.freedom.sync.MailOutFolderSync();
        case TYPE_15:
            return new com.welrelor.freedom.sync.UserPreferenceRecord();
        case TYPE_17:
            return new com.welrelor.freedom.sync.MailFilterGroupStore();
        case TYPE_18:
            return new com.welrelor.freedom.sync.MailFilterRecord();
        case TYPE_19:
            return new com.welrelor.freedom.sync.MailFilterMatch();
        case TYPE_20:
            return new com.welrelor.freedom.sync.MailFilterActionRecord();
        case TYPE_21:
            return new com.welrelor.freedom.sync.WhiteListAddressDatum();
        case TYPE_22:
            return new com.welrelor.freedom.sync.WhiteListFolderItemDatum();
        case TYPE_23:
            return new com.welrelor.freedom.sync.CalendarReminderSync();
        case TYPE_24:
            return new com.welrelor.freedom.sync.MailFolderGroupSync();
        case TYPE_25:
            return new com.welrelor.freedom.sync.MessageTopicRecord();
        default:
            // The message is errorPrefix followed by the code, so code 16 gives errorPrefix +
            // "16".
            throw new Exception(errorPrefix + typeCode);
        }
    }

    static private String errorPrefix;

    static {
        // Runs at class load, so getInstance does not return null once the class is initialized.
        instance = new ObjectFactory();
        errorPrefix = decodeString(decodeChars(""));
    }

    private static char[] decodeChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^100);
        return ac1;
    }
    /**
     * XORs each char in place with a key chosen by its index mod 5, so index 6 uses key 113; the
     * result is interned.
     */
    private static String decodeString(char[] ac){
        char[] ac1=ac;
        int i = 0;
        for (int j = ac1.length; j>i; i++) {
            char ac2[]=ac1;
            int k = i;
            char c=ac1[i];
            int l;
            switch(i%5){
                case 0:
                    l=70;
                    break;
                case 1:
                    l=113;
                    break;
                case 2:
                    l=65;
                    break;
                case 3:
                    l=3;
                    break;
                default:
                    l=100;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }

}
