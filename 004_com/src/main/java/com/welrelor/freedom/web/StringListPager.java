/*
 * Pages through a named list of strings held by a service, wrapping each string in a Datum.
 * fetchDatums maps the filter name to kind 1 or 2, and passes a reset to fetchWindow only when
 * that kind changes. fetchCount asks for the size of listName. fetchPage asks for one window of
 * names, passing the filter kind, offset and count, all through connection.invoke with
 * lookupNames[0] first.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;

/**
 * Pages through a list of names, each wrapped in a plain datum.
 */
class StringListPager extends PagedDatumList {
    public StringListPager(String typeName, BaseServlet.BaseHandler handler,
        ServerContext connection, UserKey userKey) throws Exception {
        super(handler, connection);
        this.userKey = userKey;
        this.listName = typeName;
    }

    public Datum[] fetchDatums(String filterName, String sortName, int num,
        int offset) throws Exception {
        int filterKind;

        // Only a name equal to lookupNames[3] selects kind 2; null or any other name selects kind
        // 1.
        if (filterName == null || !filterName.equals(lookupNames[3])) {
            filterKind = 1;

        } else {
            filterKind = 2;
        }
        // The first call always resets, because filterKind starts at -1.
        boolean reset = filterKind != this.filterKind;
        this.filterKind = filterKind;

        super.fetchWindow(num, offset, reset);
        return getItems();
    }

    protected int filterKind = -1;

    protected UserKey userKey;

    protected String listName;

    /**
     * @see com.welrelor.freedom.web.PagedDatumList#fetchCount()
     */
    protected int fetchCount() throws Exception {
        // The count request passes only the user key and list name, while the page request also
        // passes the filter kind.
        Integer count = (Integer) connection.invoke(lookupNames[0], lookupNames[1],
            userKey, listName);
        return count.intValue();
    }

    /**
     * @see com.welrelor.freedom.web.PagedDatumList#fetchPage(int, int)
     */
    protected Datum[] fetchPage(int num, int offset) throws Exception {
        String[] names = (String[]) connection.invoke(lookupNames[0],
            lookupNames[2], userKey, listName, new Integer(filterKind),
            new Integer(offset), new Integer(num));
        Datum datums[] = new Datum[names.length];
        for (int i = 0, ch = names.length; i < ch; i++) {
            // Each returned string is wrapped with the Datum(String) constructor, keeping the
            // order the service returned.
            datums[i] = new Datum(names[i]);
        }
        return datums;
    }

    private static String[] lookupNames;

    static {
        lookupNames = new String[4];
        lookupNames[0] = xorDecode(toXorChars(""));
        lookupNames[1] = xorDecode(toXorChars(""));
        lookupNames[2] = xorDecode(toXorChars(""));
        lookupNames[3] = xorDecode(toXorChars(""));
    }

    private static final char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= '\32';
        }
        return cs;
    }

    /**
     * XORs each char with one of five constants chosen by its index mod 5, then interns the
     * result.
     */
    private static final String xorDecode(char[] cs) {
        for (int i = 0, ch = cs.length; i < ch; i++) {
            int x;
            switch (i % 5) {
            case 0:
                x = '=';
                break;
            case 1:
                x = 'g';
                break;
            case 2:
                x = '|';
                break;
            case 3:
                x = 'y';
                break;
            default:
                x = '\32';
                break;
            }
            cs[i] ^= x;
        }
        return new String(cs).intern();
    }

}
