/*
 * Supplies paged domain listings for one user. listDomains turns sort and filter strings into
 * numeric codes, stores them in fields, and calls PagedDatumList.fetchWindow with a flag saying
 * whether the codes changed since the last call. The fetchPage and fetchCount hooks read those
 * fields and query UserService.instance for the user's domains and their total.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.web2.BaseServlet;

public class DomainList extends PagedDatumList {
    /**
     * Both codes start at -1, which no mapping in listDomains produces, so the first call always
     * reports a change.
     */
    private int statusFilter = -1;
    private int sortMode = -1;
    private static String[] lookupKeys = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    private UserKey userKey;
    
    public DomainList(BaseServlet.BaseHandler requestContext, ServerContext serverContext, UserKey userKey) throws Exception {
        super(requestContext, serverContext);
        this.userKey = userKey;
    }
    
    public Datum[] listDomains(String filter, String sort, int page, int limit) throws Exception {
        int domainSort;
        // Null or lookupKeys[2] gives sort code 0, lookupKeys[0] gives 1, and any other string
        // gives 2.
        if (sort == null || sort.equals(lookupKeys[2]))
            domainSort = 0;
        else if (sort.equals(lookupKeys[0]))
            domainSort = 1;
        else
            domainSort = 2;
        
        int domainFilter;
        // Only lookupKeys[1] selects filter code 0; null and every other value give 1.
        if (filter == null)
            domainFilter = 1;
        else if (filter.equals(lookupKeys[1]))
            domainFilter = 0;
        else
            domainFilter = 1;
        
        // Example: a first call with null sort and filter yields codes 0 and 1, which differ from
        // -1, so changed is true; repeating the same call gives false.
        boolean changed = (domainFilter != statusFilter || domainSort != sortMode);
        
        statusFilter = domainFilter;
        sortMode = domainSort;
        
        super.fetchWindow(page, limit, changed);
        
        return getItems();
    }
    
    protected Datum[] fetchPage(int page, int limit) throws Exception {
        // Passes limit before page, the reverse of this method's parameter order, along with the
        // stored sort and filter codes.
        Datum[] domains = UserService.instance.getDomainsByBlock(userKey,
                limit, page, sortMode, statusFilter);
        return domains;
    }

    /* (non-Javadoc)
     * @see com.welrelor.freedom.web.PagedDatumList#fetchCount()
     */
    protected int fetchCount() throws Exception {
        // The total is requested by user only, without the sort or filter codes.
        return UserService.instance.getTotalDomains(userKey);
    }
    // Decodes an obfuscated string constant.
    private static String xorDecode(char[] buf) {
        // Key values cycle every five positions: indexes 0, 5 and 10 use 0x6C, and index 4 uses
        // 0x08.
        for (int i = 0, len = buf.length; i < len; i++)
            buf[i] ^= ((i % 5 == 0) ? 0x6C : ((i % 5 == 1) ? 0x50 : ((i % 5 == 2) ? 0x2B : ((i % 5 == 3) ? 0x67 : 0x08))));
        return new String(buf).intern();
    }
    private static char[] toXorChars(String src) {
        char[] dst = src.toCharArray();
        // Only one-character strings are flipped first, with 8.
        if (dst.length < 2)
            dst[0] ^= 8;
        return dst;
    }
}
