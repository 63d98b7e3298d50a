package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.UserKey;

/**
 * Pages through the mailing lists of a user.
 */
class MailingListPager extends PagedDatumList {
    public MailingListPager(String typeName, UserFolders.MailingListAction handler,
        ServerContext connection, UserKey userKey) throws Exception {
        super(handler, connection);
        this.userKey = userKey;
        this.listName = typeName;
    }

    public Datum[] fetchDatums(String filterName, String sortName, int num,
        int offset) throws Exception {
        int sortField =
            ((sortName == null) || sortName.equals(lookupNames[3])) ? 1 : 2;
        int filterKind;

        if (filterName == null || !filterName.equals(lookupNames[4])) {
            filterKind = 1;

        } else {
            filterKind = 2;
        }
        boolean reset = filterKind != this.filterKind
            || sortField != this.sortOrder;
        this.filterKind = filterKind;
        this.sortOrder = sortField;

        super.fetchWindow(num, offset, reset);
        return getItems();
    }

    protected int filterKind = -1;

    protected int sortOrder = -1;

    protected UserKey userKey;

    protected String listName;

    /**
     * @see com.welrelor.freedom.web.PagedDatumList#fetchCount()
     */
    protected int fetchCount() throws Exception {
        Integer count = (Integer) connection.invoke(lookupNames[0], lookupNames[1],
            userKey, listName);
        return count.intValue();
    }

    /**
     * @see com.welrelor.freedom.web.PagedDatumList#fetchPage(int, int)
     */
    protected Datum[] fetchPage(int num, int offset) throws Exception {
        MailingListDatum[] names = (MailingListDatum[]) connection.invoke(
            lookupNames[0], lookupNames[2], userKey, new Integer(sortOrder),
            new Integer(filterKind));
        return names;
    }

    private static String[] lookupNames;

    static {
        lookupNames = new String[5];
        lookupNames[0] = xorDecode(toXorChars(""));
        lookupNames[1] = xorDecode(toXorChars(""));
        lookupNames[2] = xorDecode(toXorChars(""));
        lookupNames[3] = xorDecode(toXorChars(""));
        lookupNames[4] = xorDecode(toXorChars(""));
    }

    private static final char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= '\27';
        }
        return cs;
    }

    private static final String xorDecode(char[] cs) {
        for (int i = 0, ch = cs.length; i < ch; i++) {
            int x;
            switch (i % 5) {
            case 0:
                x = '/';
                break;
            case 1:
                x = '\u0019';
                break;
            case 2:
                x = 'a';
                break;
            case 3:
                x = '\u0002';
                break;
            default:
                x = '\27';
                break;
            }
            cs[i] ^= x;
        }
        return new String(cs).intern();
    }

}
