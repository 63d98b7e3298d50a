/*
 * Pages the users of a parent record selected by domain or by manager, sorted by a named column or
 * by "numusers". The constructor maps selectBy 1 to IDDomain and 2 to IDusermanager, and throws
 * for any other value. Except for type 0, it prepares two statements per sort name, one for each
 * direction, using the num-users query for "numusers" and CommunityPageQuery otherwise.
 * runPagedQuery then binds parameters in the order each database type's SQL expects.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.PolySelectQuery;
import com.welrelor.persistency.query.Query;

import java.util.List;

public class UserSelector
{
  String selectColumn;

  int selectBy;

  static final int MANAGER_KEY = 2;

  static final int DOMAIN_KEY = 1;
  public static final int SELECT_BY_NONE = 0;
  public static final int SELECT_BY_DOMAIN = 1;

  private String[] names;

  /**
   * [f][0] is descending and [f][1] ascending, matching direction 1 as ascending; it stays null
   * for type 0.
   */
  private SqlBatchBase[][] cs;

  /**
   * A sort name equal to this picks the num-users query instead of a plain column sort.
   */
  private static final String NUM_USERS = "numusers";

  public List runPagedQuery(long parentID, int sortIndex, int direction, int skipCount, int pageSize)
      throws Exception
  {
    Query query;
    int paramIndex = 1;

    switch (DatabaseType.getDatabaseTypeCode())
    {
      case 1:
      {
        query = cs[sortIndex][direction].createQuery();
        query.setLong(paramIndex++, parentID);
        query.setInt(paramIndex++, pageSize);
        query.setInt(paramIndex++, skipCount);
      }
      break;

      case 2:
      {
        query = cs[sortIndex][direction].createQuery();
        query.setInt(paramIndex++, skipCount);
        query.setInt(paramIndex++, pageSize);
        query.setLong(paramIndex++, parentID);
      }
      break;

      case 4:
      {
        // Example: with names {"name","numusers"}, sortIndex 1 and direction 0, cs[1][0] is a
        // CommunityNumUsersPagedQuery, so only the id is bound and the page is cut in memory
        // below.
        PolySelectQuery q = cs[sortIndex][direction];
        query = q.createQuery();
        if (q instanceof CommunityNumUsersPagedQuery)
        {
          query.setLong(paramIndex++, parentID);
        }
        else
        {
          query.setLong(paramIndex++, parentID);
          query.setInt(paramIndex++, pageSize);
          query.setInt(paramIndex++, skipCount);
        }
      }
      break;

      case 0:
      {
        PolySelectQuery pgq;
        // Type 0 builds the query on every call, passing the page size and skip count to it, and
        // binds the parent id twice.
        if (names[sortIndex].equals(NUM_USERS))
          pgq = new CommunityNumUsersPagedQuery(this, direction == 1, pageSize, skipCount);
        else
          pgq = new CommunityPageQuery(this,
              names[sortIndex], direction == 1, pageSize, skipCount);
        query = pgq.createQuery();

        query.setLong(paramIndex++, parentID);

        query.setLong(paramIndex++, parentID);
      }
      break;

      case 3:
        query = cs[sortIndex][direction].createQuery();
        query.setLong(paramIndex++, parentID);
      break;

      default:
        throw new Exception("DbType invalid: "+DatabaseType.getDatabaseTypeCode());
    }

    // Type 3 and the type 4 num-users query page in memory. The others already return just one page.
    if (DatabaseType.getDatabaseTypeCode() == 3
        || (DatabaseType.getDatabaseTypeCode() == 4 && names[sortIndex].equals(NUM_USERS)))
    {
      return query.list(skipCount, pageSize);
    }
    else {
      return query.all();
    }
  }

  public UserSelector(String[]	sNames, int	i) {

    names = sNames;
    this.selectBy = i;

    // Sets the column that ties users to the parent; a value outside 1 and 2 stops construction
    // with RuntimeException.
    switch (selectBy)
    {
      case 1:
        selectColumn = "IDDomain";
      break;

      case 2:
        selectColumn = "IDusermanager";
      break;

      default:
        throw new RuntimeException("Invalid selectBy:"+selectBy);
    }

    // Type 0 needs no prepared statements, since runPagedQuery builds them per call.
    if (DatabaseType.getDatabaseTypeCode() == 0)
      return;

    
    cs = new SqlBatchBase[names.length][2];

    for (int f = 0; f<names.length; f++)
    {
      if (names[f].equals(NUM_USERS))
      {
        cs[f][0] = new CommunityNumUsersPagedQuery(this, false);
        cs[f][1] = new CommunityNumUsersPagedQuery(this, true);
      }
      else
      {
        cs[f][0] = new CommunityPageQuery(this, names[f], false);
        cs[f][1] = new CommunityPageQuery(this, names[f], true);
      }
    }
  }
}
