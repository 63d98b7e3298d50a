/*
 * Fetches one page of a community's users sorted by a chosen column, with the paging form
 * depending on the database type code. The constructor prepares a statement for each sort column
 * and direction, except for type 0, whose page numbers are written into the SQL text, so a new
 * query is built on every call. Type 3 fetches all rows and cuts the page out in memory.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.Query;

import java.util.List;

public class SimpleUserSelector 
{
  public static final int DOMAIN_KEY = 1;
  public static final int NONE_KEY = 0;
  private String[]	names;
  /**
   * Index [f][0] sorts descending and [f][1] ascending, so direction 1 means ascending; for
   * example sortIndex 2 with direction 1 uses statements[2][1]. It stays null for type 0.
   */
  private UserPageQuery[][] statements;

  public List selectUsers(int sortIndex, int direction, long parentID, int skipCount, int pageSize)
      throws Exception
  {
    Query query;
    int paramIndex = 1;

    // The binding order follows each type's SQL in UserPageQuery. Types 1 and 4 take id, limit,
    // offset; type 2 takes offset, limit, id; type 0 takes the id twice; type 3 takes only the id.
    switch (DatabaseType.getDatabaseTypeCode())
    {
      case 1:
      case 4:
        query = statements[sortIndex][direction].createQuery();
        query.setLong(paramIndex++, parentID);
        query.setInt(paramIndex++, pageSize);
        query.setInt(paramIndex++, skipCount);
      break;

      case 2:
        query = statements[sortIndex][direction].createQuery();
        query.setInt(paramIndex++, skipCount);
        query.setInt(paramIndex++, pageSize);
        query.setLong(paramIndex++, parentID);
      break;

      case 0:
        UserPageQuery pgq = new UserPageQuery(this,
            names[sortIndex], direction == 1, pageSize, skipCount);
        query = pgq.createQuery();

        query.setLong(paramIndex++, parentID);
        query.setLong(paramIndex++, parentID);
      break;

      case 3:
        query = statements[sortIndex][direction].createQuery();
        query.setLong(paramIndex++, parentID);
      break;

      default:
        throw new Exception("DbType invalid: "+DatabaseType.getDatabaseTypeCode());
    }

    if (DatabaseType.getDatabaseTypeCode() == 3)
    {
      return query.list(skipCount, pageSize);
    }
    else {
      return query.all();
    }
  }

  public SimpleUserSelector(String[]	sNames) {

    names = sNames;
    if (DatabaseType.getDatabaseTypeCode() == 0)
      return;

    statements = new UserPageQuery[names.length][2];

    for (int f = 0; f<names.length; f++)
    {
        statements[f][0] = new UserPageQuery(this, names[f], false);
        statements[f][1] = new UserPageQuery(this, names[f], true);
    }
  }
}
