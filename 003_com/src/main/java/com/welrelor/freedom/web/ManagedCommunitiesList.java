/*
 * Pages through the communities a user manages: the constructor passes the user's own ID to
 * CommunityPagedQuery, and the two overrides fetch one page and the total from UserService by that
 * key.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;

public class ManagedCommunitiesList extends CommunityPagedQuery {
  public ManagedCommunitiesList(AdminServlet.AdminActionHandler _adminServlet,
      ServerContext _appContext, UserKey _userKey) throws Exception {
    super(_adminServlet, _appContext, _userKey, _userKey.userID);
  }

  @Override
  protected Datum[] fetchRange(int pageSize, int offset)
      throws Exception {
    // The service takes the offset before the page size, followed by the base class's current
    // order and search flags.
    return UserService.instance.getCommunitiesByBlockByManager(
        userKey, offset, pageSize, lastOrderFlag, lastSearchFlag);
  }

  @Override
  protected int fetchCount() throws Exception {
    return UserService.instance.getTotalCommunitiesByManager(userKey);
  }
}
