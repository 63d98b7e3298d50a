/*
 * Turns a stored type code into a new, empty object of the matching concrete class for rows of the
 * DATUM table. There is a single instance, built in the static initializer behind a private
 * constructor and handed out by getInstance. Datum uses it for loadById, and DatumQuery and
 * DatumParentAccessor return it as their record loader. The TYPE_ constants carry the same numbers
 * as the switch cases.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.datum2.ContactDatum;
import com.welrelor.freedom.datum2.ContactsFolder;
import com.welrelor.freedom.datum2.MailFilter;
import com.welrelor.freedom.datum2.MailFilterAction;
import com.welrelor.freedom.datum2.MailFilterMatch;
import com.welrelor.freedom.datum2.MailFolder;
import com.welrelor.freedom.datum2.MessageBoard;
import com.welrelor.freedom.datum2.MessageDatum;
import com.welrelor.freedom.datum2.MessageDatum2;
import com.welrelor.freedom.datum2.MessageReference;
import com.welrelor.freedom.datum2.CalendarDatum;
import com.welrelor.freedom.datum2.CalendarEventCursor;
import com.welrelor.freedom.datum2.CalendarEventDatum;
import com.welrelor.freedom.datum2.CalendarEventList;
import com.welrelor.freedom.datum2.CalendarReminderDatum;
import com.welrelor.freedom.datum2.IdentityDatum;
import com.welrelor.freedom.datum2.ItemRecord;
import com.welrelor.freedom.datum2.ListAddressItem;
import com.welrelor.freedom.datum2.SimpleDatum;
import com.welrelor.freedom.datum2.TaggedDatum;
import com.welrelor.freedom.datum2.UserPreference;
import com.welrelor.freedom.datum2.ViewDatum;
import com.welrelor.freedom.datum2.WombatAppDatum;
import com.welrelor.freedom.store.NullableLookupStore;
import com.welrelor.persistency.PolymorphicRecord;

public class DatumFactory extends NullableLookupStore {

    public final static int TYPE_23 = 23;

    public final static int TYPE_22 = 22;

    public final static int TYPE_21 = 21;

    public final static int TYPE_20 = 20;

    public final static int TYPE_19 = 19;

    public final static int TYPE_18 = 18;

    public final static int TYPE_17 = 17;

    public final static int TYPE_16 = 16;

    public final static int TYPE_15 = 15;

    public final static int TYPE_14 = 14;

    public final static int TYPE_13 = 13;

    public final static int TYPE_12 = 12;

    public final static int TYPE_11 = 11;

    public final static int TYPE_10 = 10;

    public final static int TYPE_9 = 9;

    public final static int TYPE_8 = 8;

    public final static int TYPE_7 = 7;

    public final static int TYPE_6 = 6;

    public final static int TYPE_5 = 5;

    public final static int TYPE_4 = 4;

    public final static int TYPE_3 = 3;

    public final static int TYPE_2 = 2;

    public final static int TYPE_1 = 1;

    public static long maxValue = Long.MAX_VALUE;

    private static DatumFactory instance;

    /**
     * Every type code shares this one table name, DATUM.
     */
    public String getTableName() {
        return Datum.TABLE_NAME;
    }

    /**
     * Codes 1 to 23 each map to one class. Any other code, including 0 or a negative value, throws
     * an Exception that names the code, for example "DATUM type unknown: 24".
     */
    public PolymorphicRecord createInstance(int i) throws Exception {
        switch (i) {
            case 1:
                return new ContactDatum();

            case 2:
                return new ContactsFolder();

            case 3:
                return new MessageDatum2();

            case 4:
                return new MessageBoard();

            case 5:
                return new MessageReference();

            case 6:
                return new MailFolder();

            case 7:
                return new MessageDatum();

            case 8:
                return new IdentityDatum();

            case 9:
                return new CalendarDatum();

            case 10:
                return new CalendarEventDatum();

            case 11:
                return new WombatAppDatum();

            case 12:
                return new SimpleDatum();

            case 13:
                return new CalendarEventList();

            case 14:
                return new CalendarEventCursor();

            case 15:
                return new UserPreference();

            case 16:
                return new ItemRecord();

            case 17:
                return new ViewDatum();

            case 18:
                return new MailFilter();

            case 19:
                return new MailFilterMatch();

            case 20:
                return new MailFilterAction();

            case 21:
                return new ListAddressItem();

            case 22:
                return new TaggedDatum();

            case 23:
                return new CalendarReminderDatum();
        }
        throw new Exception("DATUM type unknown: ".concat(String.valueOf(i)));
    }

    /**
     * Never null once the class is initialized, because the static block sets it.
     */
    public static DatumFactory getInstance() {
        return instance;
    }

    private DatumFactory() {
    }

    static {
        instance = new DatumFactory();
    }
}
