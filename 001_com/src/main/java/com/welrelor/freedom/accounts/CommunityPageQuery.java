package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * Paged, sorted query over the COMMUNITY rows whose selector column (UserSelector.selectColumn)
 * holds the parent id. The parameters bind in the order that UserSelector.selectUsers gives for
 * each database type code.
 */
class CommunityPageQuery extends SqlBatchBase
{
  UserSelector selector;
  private String sortColumn;
  private boolean ascending;
  private int pageSize, skipCount;

  /** The table read: COMMUNITY, or its view with the number of users for that sort. */
  String table()
  {
    return "COMMUNITY";
  }

  protected String createStatement()
  {
    String where = "C." + selector.selectColumn + "=?";
    String order = " ORDER BY C." + sortColumn + (ascending ? " ASC" : " DESC");
    switch (DatabaseType.getDatabaseTypeCode())
    {
      case 0:
        return "SELECT TOP " + pageSize + " C.* FROM " + table() + " AS C WHERE C.ID NOT IN (SELECT TOP "
            + skipCount + " C.ID FROM " + table() + " AS C WHERE " + where + order + ") AND " + where + order;
      case 3:
        return "SELECT C.* FROM " + table() + " AS C WHERE " + where + order;
      case 1:
      case 4:
        return "SELECT C.* FROM " + table() + " AS C WHERE " + where + order + " LIMIT ? OFFSET ?";
      case 2:
        return "SELECT LIMIT ? ? C.* FROM " + table() + " AS C WHERE " + where + order;
      default:
        throw new RuntimeException("Illegal db type: " + DatabaseType.getDatabaseTypeCode());
    }
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new Community();
  }

  CommunityPageQuery(UserSelector selector, String sortColumn, boolean ascending)
  {
    this.selector = selector;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
  }

  /** Type 0 writes pageSize and skipCount into the SQL text, so each page has its own query. */
  CommunityPageQuery(UserSelector selector, String sortColumn, boolean ascending, int pageSize, int skipCount)
  {
    this(selector, sortColumn, ascending);
    this.pageSize = pageSize;
    this.skipCount = skipCount;
  }
}
