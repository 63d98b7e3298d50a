/*
 * Pages through resource users for a resource handler. fetchDatums derives a sort order from its
 * first argument, always uses filter kind 0, and tells fetchWindow to reset when either value
 * differs from the previous call. fetchCount and fetchPage query the service through
 * connection.invoke, passing lookupNames[2] first. The page call also passes the stored filter
 * kind, sort key, offset and size.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserKey;

/**
 * Pages through the users of resources.
 */
class ResourceUserPager extends PagedDatumList {
    public ResourceUserPager(ResourceServlet.ResourceHandler handler,
        ServerContext connection, UserKey userKey) throws Exception {
        super(handler, connection);
        this.userKey = userKey;
    }

    public Datum[] fetchDatums(String filterName, String sortName, int num,
        int offset) throws Exception {
        // the sort order is chosen by the first argument
        int sortOrder =
            ((filterName == null) || !filterName.equals(lookupNames[0])) ? 1 : 0;
        // The filter kind is always 0, so after the first call only a change of sort order causes
        // a reset; the first call always resets because both fields start at -1.
        int filterKind = 0;
        boolean reset =
            sortOrder != this.sortKey || filterKind != this.filterKind;
        this.sortKey = sortOrder;
        this.filterKind = filterKind;

        super.fetchWindow(num, offset, reset);
        return getItems();
    }

    protected Datum[] fetchPage(int num, int offset) throws Exception {
        // The argument order is the user key, filter kind, sort key, offset and window size.
        Object[] args = new Object[5];
        args[0] = userKey;
        args[1] = new Integer(filterKind);
        args[2] = new Integer(sortKey);
        args[3] = new Integer(offset);
        args[4] = new Integer(num);

        ResourceUserDatum[] resources = (ResourceUserDatum[]) connection.invoke(
            lookupNames[2], lookupNames[1], args);

        // Copies into a plain Datum[] so the returned array accepts any Datum, not only
        // ResourceUserDatum.
        Datum datums[] = new Datum[resources.length];
        System.arraycopy(resources, 0, datums, 0, resources.length);
        return datums;
    }

    protected int fetchCount() throws Exception {
        // The count request takes only the user key, so the total does not depend on the sort
        // order chosen.
        Integer resourceCount = (Integer) connection.invoke(lookupNames[2],
            lookupNames[3], userKey);
        return resourceCount.intValue();
    }

    protected int sortKey = -1;

    protected int filterKind = -1;

    protected UserKey userKey;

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
            cs[0] ^= '0';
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
                x = 'U';
                break;
            case 2:
                x = '\"';
                break;
            case 3:
                x = '1';
                break;
            default:
                x = '0';
                break;
            }
            cs[i] ^= x;
        }
        return new String(cs).intern();
    }
}
