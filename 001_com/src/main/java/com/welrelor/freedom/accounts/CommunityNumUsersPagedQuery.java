package com.welrelor.freedom.accounts;

import com.welrelor.freedom.support.DatabaseType;

/**
 * CommunityPageQuery sorted by the number of users of each community (view COMMUNITY_NUMUSERS).
 * Type 4 reads the communities unsorted and unpaged, binding only the parent id.
 */
class CommunityNumUsersPagedQuery extends CommunityPageQuery
{
  String table()
  {
    return "COMMUNITY_NUMUSERS";
  }

  protected String createStatement()
  {
    if (DatabaseType.getDatabaseTypeCode() == 4)
      return "SELECT C.* FROM COMMUNITY AS C WHERE C." + selector.selectColumn + "=?";
    return super.createStatement();
  }


  CommunityNumUsersPagedQuery(UserSelector selector, boolean ascending)
  {
    super(selector, "numusers", ascending);
  }

  CommunityNumUsersPagedQuery(UserSelector selector, boolean ascending, int pageSize, int skipCount)
  {
    super(selector, "numusers", ascending, pageSize, skipCount);
  }
}
