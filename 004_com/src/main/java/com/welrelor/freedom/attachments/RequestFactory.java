/*
 * Maps integer type codes to new, empty record objects and loads one record by id through the
 * engine connection. One instance is made when the class loads and getInstance returns it;
 * RequestBase and TextRequest use it as their record registry. load calls createRecord first, so
 * an unknown code fails before a connection is fetched.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.TypedRecord;
import com.welrelor.freedom.query.MailFilterRecord;
import com.welrelor.freedom.query.MailFilterGroupRecord;
import com.welrelor.freedom.query.MailFilterMatchRecord;
import com.welrelor.freedom.query.MessageBoardFolderLoader;
import com.welrelor.freedom.query.MessageRecord;
import com.welrelor.freedom.query.TopicRecord;
import com.welrelor.freedom.query.UserPreferenceItem;
import com.welrelor.freedom.query.WhiteListAddressItem;
import com.welrelor.freedom.query.WhiteListFolderItem;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.query.MailFolderGroup;
import com.welrelor.freedom.query.MailOutFolder;
import com.welrelor.freedom.query.MessageBoard;
import com.welrelor.freedom.query.Settings;
import com.welrelor.freedom.query.CalendarFolder;
import com.welrelor.freedom.query.CalendarReminder;
import com.welrelor.freedom.query.ContactRecord;
import com.welrelor.freedom.query.ContactsFolder;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.query.MailFilterActionRecord;
import com.welrelor.freedom.query.SharedCalendarDatum;

public class RequestFactory
    extends com.welrelor.freedom.persistence.DbBase
{
    /**
     * Built in the static initializer, so getInstance needs no locking and does not return null.
     */
    private static RequestFactory instance = new RequestFactory();

    private RequestFactory() {}

    public static RequestFactory getInstance()
    {
        return instance;
    }

    /**
     * Every call returns a new object. The codes 11, 12 and 16 have no case; like any other
     * unlisted value they reach default, which throws an Exception whose message is label followed
     * by the code, as in label + 12.
     */
    public TypedRecord createRecord(int typeCode)
        throws Exception
    {
        switch(typeCode)
        {
            case TYPE_1:
                return new ContactRecord();

            case TYPE_2:
                return new ContactsFolder();

            case TYPE_3:
                return new MessageRecord();

            case TYPE_4:
                return new MessageBoard();

            case TYPE_5:
                return new MessageBoardFolderLoader();

            case TYPE_6:
                return new LocalMailFolder();

            case TYPE_7:
                return new MailMessage();

            case TYPE_8:
                return new CalendarFolder();

            case TYPE_9:
                return new SharedCalendarDatum();

            case TYPE_10:
                return new Settings();

            case TYPE_13:
                return new com.welrelor.freedom.query.MailFolder();

            case TYPE_14:
                return new MailOutFolder();

            case TYPE_15:
                return new UserPreferenceItem();

            case TYPE_17:
                return new MailFilterGroupRecord();

            case TYPE_18:
                return new MailFilterRecord();

            case TYPE_19:
                return new MailFilterMatchRecord();

            case TYPE_20:
                return new MailFilterActionRecord();

            case TYPE_21:
                return new WhiteListAddressItem();

            case TYPE_22:
                return new WhiteListFolderItem();

            case TYPE_23:
                return new CalendarReminder();

            case TYPE_24:
                return new MailFolderGroup();

            case TYPE_25:
                return new TopicRecord();

            default:
                throw new Exception(label + typeCode);
        }
    }

    /** The record of this type with this id, read in the current transaction; throws if there is none. */
    public TypedRecord load(long id, int typeCode) throws Exception
    {
        // createRecord throws for an unknown code before any connection is fetched. register then
        // fills the empty record using the engine connection and the id.
        TypedRecord record = createRecord(typeCode);
        record.register(com.welrelor.freedom.user.ConnectionManager.getEngineConnection(), id);
        return record;
    }

    /**
     * A one-character input has its character XORed with a fixed key, while longer input is
     * returned unchanged.
     */
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys picked by index modulo 5 (3, 102, 58, 68, then 27)
     * and returns the interned string.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 3;
                    break;

                case 1:
                    key = 102;
                    break;

                case 2:
                    key = 58;
                    break;

                case 3:
                    key = 68;
                    break;

                default:
                    key = 27;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * These values match the case labels in createRecord one to one. No constants exist for 11, 12
     * or 16.
     */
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
     * Prefix of the error message for an unknown code in createRecord, computed once when the
     * class loads.
     */
    private static String label = decode(unmask(""));

    /**
     * Public, static and not final, so any code may change it. It starts at Long.MAX_VALUE.
     */
    public static long deadline = Long.MAX_VALUE;
}
