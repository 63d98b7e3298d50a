/*
 * Turns a sort string and a filter string into small integer keys, remembers them across calls,
 * and asks the PagedDatumList base to load a window of items. It requests a reset whenever either
 * key changes. Subclasses supply the page query and the total query through the two abstract
 * hooks, which read lastFilterKey and lastSortKey.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;

abstract class PagedQuery extends PagedDatumList {
	protected UserKey userKey;
	protected long userId;
	
    /**
     * Both keys start at -1, a value neither mapping produces, so the first fetchPage call always
     * counts as a change and resets.
     */
    protected int lastSortKey = -1;
    protected int lastFilterKey = -1;

    public PagedQuery(UserAdminServlet.AdminRequestHandler req, ServerContext ctx, UserKey userKey, long userId) throws Exception {
        super(req, ctx);
        this.userKey = userKey;
        this.userId = userId;
    }

    public Datum[] fetchPage(String sort, String filter, int offset, int count) throws Exception {
        // Filter key: null or a match on the second stored string gives 0, the first stored string
        // gives 1, and any other text gives 2.
        int newFilter = 0;
        if (filter == null || filter.equals(strings[1])) {
            newFilter = 0;
        } else if (filter.equals(strings[0])) {
            newFilter = 1;            
        } else {
            newFilter = 2;            
        }
        
        // Sort key: only a match on the third stored string gives 0; null or anything else gives
        // 1.
        int newSort = 1;
        if (sort == null) {
            newSort = 1;
        } else if (sort.equals(strings[2])) {
            newSort = 0;            
        } else {
            newSort = 1;            
        }

        // reset count
        boolean reset = newSort != lastSortKey || newFilter != lastFilterKey;
        
        // save state
        lastSortKey = newSort;
        // The keys are saved before fetchWindow, so any hook it reaches reads the new choice
        // rather than the previous one.
        lastFilterKey = newFilter;
        
        super.fetchWindow(offset, count, reset);
        return getItems();
    }

    protected abstract Datum[] fetchPage(int count, int offset) throws Exception;
    protected abstract int fetchCount() throws Exception;
    
    private static String[] strings = {
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };

    /**
     * Prepares a stored string for decoding; single characters get an extra XOR.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 's';
        }
        return chars;
    }

    /**
     * Restores a string stored in scrambled form.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, sz = chars.length; i < sz; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 61;
                    break;
                case 1:
                    keyChar = 59;
                    break;
                case 2:
                    keyChar = 76;
                    break;
                case 3:
                    keyChar = 63;
                    break;
                default:
                    keyChar = 115;
                    break;
            }
            chars[i] = (char)(chars[i] ^ keyChar);
        }
        String ret = new String(chars);
        return ret.intern();
    }
}
