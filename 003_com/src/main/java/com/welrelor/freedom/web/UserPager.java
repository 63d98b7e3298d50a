/*
 * Pages through the users of one group and domain, built on AbstractPager for the admin action
 * handler. fetchUsers turns the sort and filter strings into small integer codes and stores them.
 * It asks the base class to reload from scratch whenever either code differs from the previous
 * call, then returns the current page. The overridden fetchRange and fetchCount supply data by
 * passing the stored codes and the constructor's user key, group and domain to UserService.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.UserService;

class UserPager extends AbstractPager {

    /**
     * Both codes start at -1, which no mapping produces, so the first fetchUsers call always
     * requests a reset.
     */
    private int filterState = -1;

    private int sortKey = -1;

    private long groupId;

    private UserKey userKey;

    private String domain;

    private static String[] encodedStrings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    public UserPager(AdminServlet.AdminActionHandler actionHandler,
            ServerContext appContext, UserKey userKey, long groupId,
            String domain) throws Exception {
        super(actionHandler, appContext);
        this.groupId = groupId;
        this.userKey = userKey;
        this.domain = domain;
    }

    public Datum[] fetchUsers(String sort, String filter, int startIdx, int requestedCount) throws Exception {

        int state;
        // Null or the first filter constant gives 0, the second constant gives 1, and any other
        // value gives 2.
        if (filter == null || filter.equals(encodedStrings[1])) {
            state = 0;
        } else if (filter.equals(encodedStrings[2])) {
            state = 1;
        } else {
            state = 2;
        }

        int key;
        // Only the sort constant gives key 0; null and every other value give 1.
        if (sort == null) {
            key = 1;
        } else if (sort.equals(encodedStrings[0])) {
            key = 0;
        } else {
            key = 1;
        }

        // For example, after a call with key 0 and state 1, a call with key 0 and state 2 sets
        // reset, while repeating key 0 and state 1 does not.
        boolean reset = (key != sortKey || state != filterState);
        sortKey = key;
        filterState = state;
        loadPage(startIdx, requestedCount, reset);
        return getPage();

    }

    @Override
    protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        // The argument order differs from this method's own: offset is passed before pageSize,
        // followed by the stored filter and sort codes.
        return UserService.instance.getUsersByBlock(userKey, groupId, domain,
                offset, pageSize, filterState, sortKey);
    }

    @Override
    protected int fetchCount() throws Exception {
        // The count depends only on the user key, group and domain, not on filterState or sortKey.
        return UserService.instance.getNumUsers(userKey, groupId, domain);
    }

    /**
     * Returns the literal's chars; a one-char literal first has its only char XORed with a fixed
     * value.
     */
    private static char[] decodeChars(String s) {

        char[] chars = s.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 35;
        }

        return chars;
    }

    /**
     * XORs each char in place with a five-value key cycled by index mod 5, then returns the
     * interned string.
     */
    private static String decodeString(char[] chars) {

        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= new char[] { 14, 7, 121, 90, 35 }[i % 5];
        }

        return new String(chars).intern();

    }

}
