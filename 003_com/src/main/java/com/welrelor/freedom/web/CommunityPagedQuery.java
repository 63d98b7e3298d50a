package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;

/** The communities of a domain, a page at a time, for the admin pages. */
public class CommunityPagedQuery extends AbstractPager {
    protected UserKey userKey;
    protected long domainId;
    protected int lastOrderFlag = 0;
    protected int lastSearchFlag = 1;

    public CommunityPagedQuery(AdminServlet.AdminActionHandler handler, ServerContext context, UserKey userKey, long domainId) throws Exception {
        super(handler, context);
        this.userKey = userKey;
        this.domainId = domainId;
    }

    public Datum[] loadCommunities(String sort, String filter, int pageSize, int offset) throws Exception {
        loadPage(pageSize, offset, true);
        return getPage();
    }

    @Override
    protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        return UserService.instance.getCommunitiesByBlock(userKey, domainId, offset, pageSize, lastOrderFlag, lastSearchFlag);
    }

    @Override
    protected int fetchCount() throws Exception {
        return UserService.instance.getTotalCommunities(userKey, domainId);
    }
}
