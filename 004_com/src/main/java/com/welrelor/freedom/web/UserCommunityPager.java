/*
 * Pages through the communities of the user given by userId, as seen through userKey. It passes
 * count, offset and PagedQuery's saved filter and sort keys to UserService, and gets the total
 * from the same service.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.UserService;

public class UserCommunityPager extends PagedQuery {

    public UserCommunityPager(UserAdminServlet.AdminRequestHandler req, ServerContext ctx, UserKey userKey, long userId) 
            throws Exception {
        super(req, ctx, userKey, userId);
    }


    protected Datum[] fetchPage(int count, int offset) throws Exception {
        return UserService.instance.getCommunitiesByBlock(userKey, userId, count, offset, lastFilterKey, lastSortKey);
    }

    protected int fetchCount() throws Exception {
        return UserService.instance.getTotalCommunities(userKey, userId);
    }
}
