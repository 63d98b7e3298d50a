/*
 * Builds the SQL that selects one community's USERS rows sorted by a column, using the paging
 * syntax of the database type code, and turns each row into a new UserAccount. The sort column and
 * direction are appended to the SQL text. Type 0 also writes the page size and skip count into the
 * text, so it needs the five-argument constructor. The other types bind paging as parameters, or
 * page in memory for type 3.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.SqlPersistentObject;

class UserPageQuery extends SqlBatchBase
{
  private String sortColumn;
  private int    pageSize, skipCount;
  private boolean ascending;

  protected String createStatement()
  {
    switch (DatabaseType.getDatabaseTypeCode())
    {
      // Example: pageSize 10 and skipCount 20 give the top 10 rows whose ids are not among the
      // first 20 in the same order. With skipCount 0 the inner TOP 0 is empty, which gives the
      // first page.
      case 0:
        // paging with nested TOP queries: the first pageSize rows that are not among the first skipCount rows
        return new StringBuffer("SELECT TOP ")
            .append(pageSize).append(" D.* FROM USERS AS D ")
            .append("WHERE D.ID NOT IN (")
            .append("SELECT TOP ").append(skipCount).append(" D1.ID FROM USERS AS D1 ")
            .append("WHERE D1.IDcommunity=? ORDER BY D1.").append(sortColumn)
            .append(ascending ? " ASC" : " DESC")
            .append(") AND D.IDcommunity=? ORDER BY D.").append(sortColumn)
            .append(ascending ? " ASC" : " DESC").toString();

      // No paging in SQL; the caller cuts the page out with list(skipCount, pageSize).
      case 3:
        return new StringBuffer("SELECT D.* FROM USERS AS D ")
            .append("WHERE D.IDcommunity=? ORDER BY D.").append(sortColumn)
            .append(ascending ? " ASC" : " DESC")
            .toString();

      case 4:
      case 1:
        return new StringBuffer("SELECT D.* FROM USERS AS D ")
            .append("WHERE D.IDcommunity=? ORDER BY D.").append(sortColumn)
            .append(ascending ? " ASC" : " DESC")
            .append(" LIMIT ? OFFSET ?")
            .toString();

      // The two LIMIT parameters come before the columns, which is why the selector binds offset
      // and limit before the id.
      case 2:
        return new StringBuffer("SELECT LIMIT ? ? D.* FROM USERS AS D ")
            .append("WHERE D.IDcommunity=? ORDER BY D.").append(sortColumn)
            .append(ascending ? " ASC" : " DESC")
            .toString();
      default:
        throw new RuntimeException("Illegal db type: "+DatabaseType.getDatabaseTypeCode());
    }
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserAccount();
  }

  /**
   * pageSize and skipCount stay 0; this form is only for types that bind paging as parameters. The
   * selector argument is not kept.
   */
  UserPageQuery(SimpleUserSelector	selector, String sortKey, boolean ascending) {
    this.sortColumn = sortKey;
    this.ascending = ascending;
  }

  UserPageQuery(SimpleUserSelector	selector, String sortKey, boolean ascending, int pageSize, int skipCount)
  {
    this.sortColumn = sortKey;
    this.ascending = ascending;
    this.pageSize = pageSize;
    this.skipCount = skipCount;
  }
}
