package com.welrelor.freedom.accounts;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.Query;

import java.util.List;

/**
 * Pages the domains with DomainUsageQuery, in the order of their number of users (the one order
 * that query has), binding as its statement for each database type code asks.
 */
public class DomainPager
{
  /** [direction]: 0 descending, 1 ascending; not built for type 0, whose paging is in the SQL. */
  private DomainUsageQuery[] statements;

  public List runPagedQuery(int sortIndex, int direction, int skipCount, int pageSize) throws Exception
  {
    Query query;
    switch (DatabaseType.getDatabaseTypeCode())
    {
      case 0:
        return new DomainUsageQuery(this, direction == 1, pageSize, skipCount).createQuery().all();
      case 1:
        query = statements[direction].createQuery();
        query.setInt(1, pageSize);
        query.setInt(2, skipCount);
        return query.all();
      case 2:
        query = statements[direction].createQuery();
        query.setInt(1, skipCount);
        query.setInt(2, pageSize);
        return query.all();
      case 3:
        return statements[direction].createQuery().list(skipCount, pageSize);
      case 4:
        return statements[direction].createQuery().all();
      default:
        throw new Exception("DbType invalid: " + DatabaseType.getDatabaseTypeCode());
    }
  }

  public DomainPager(String[] sNames)
  {
    if (DatabaseType.getDatabaseTypeCode() == 0)
      return;
    statements = new DomainUsageQuery[] { new DomainUsageQuery(this, false), new DomainUsageQuery(this, true) };
  }
}
