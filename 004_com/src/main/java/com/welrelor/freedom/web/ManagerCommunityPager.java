/*
 * Pages through the communities managed by the user in userKey, using that key's own user id, and
 * hands PagedQuery's saved filter and sort keys to UserService.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.UserService;

public class ManagerCommunityPager extends PagedQuery {

    public ManagerCommunityPager(UserAdminServlet.AdminRequestHandler req, ServerContext ctx, UserKey userKey) 
            throws Exception {
        super(req, ctx, userKey, userKey.userID);
    }


	protected Datum[] fetchPage(int count, int offset) throws Exception {
		// UserService takes count before offset, and the filter key before the sort key.
		return UserService.instance.getCommunitiesByBlockByManager(userKey, count, offset, lastFilterKey, lastSortKey);
	}

	protected int fetchCount() throws Exception {
		return UserService.instance.getTotalCommunitiesByManager(userKey);
	}

}
