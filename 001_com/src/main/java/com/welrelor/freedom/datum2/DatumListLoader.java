/*
 * Loads one page of child datum rows under a set of parent ids, and counts such rows, with SQL
 * shaped by the database type code from DatabaseType. loadChildren has PagedChildQuery build the
 * statement from the table and the order column picked by index, then binds parent ids and paging
 * values in the placeholder order that type code's SQL uses. For type 3 the page is cut by
 * list(offset, limit) from the full ordered result. countChildren builds its own COUNT statement
 * with one placeholder per parent id and reads the single result column.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and counts lists of datums.
 * 
 * @see PagedChildQuery
 *
 */
public class DatumListLoader
{
  /**
   * onlyCompleted arguments are compared with COMPLETED_TRUE only, so any other value means no
   * completed filter.
   */
  public static final int COMPLETED_TRUE = 1;
  public static final int COMPLETED_FALSE = 0;
  
  public static final int ACTIVE_TRUE = 1;
  public static final int ACTIVE_FALSE = 0;

  String table;
  /**
   * orderByQS indexes this array directly, so it must be within its bounds.
   */
  String[] orderColumns;
  
  public DatumListLoader(String table,
                         String[] orderColumns)
  {
    this.table = table;
    this.orderColumns = orderColumns;
  }

  private Connection getConnection() throws Exception
  {
    return EmbeddedDatabase.getConnection();
  }
  
  public List loadChildren(int orderByQS,
                           int reverseOrderingQS,
                           long[] parentIds,
                           int offset, 
                           int limit,
                           int onlyCompleted)
    throws Exception
  {
    // A zero limit returns an empty list without building a query or touching the database.
    if (limit == 0) return new ArrayList();
    
    // A reverseOrderingQS of 1 is passed as the ascending flag, and any other value sorts
    // descending.
    Query q = new PagedChildQuery(this, 
                                  parentIds.length, 
                                  table, 
                                  orderColumns[orderByQS], 
                                  (reverseOrderingQS == 1),
                                  offset,
                                  limit,
                                  (onlyCompleted == COMPLETED_TRUE)).createQuery();

    int index = 1;
    
    switch(DatabaseType.getDatabaseTypeCode()) 
    {
      // Types 1 and 4 end in LIMIT ? OFFSET ?. With 2 parents, limit 10 and offset 20, positions 1
      // and 2 get the ids, 3 gets 10 and 4 gets 20.
      case 1:
      case 4:
        for(int j=0; j<parentIds.length; j++) q.setParameter(index++, parentIds[j]);
        q.setParameter(index++, limit);
        q.setParameter(index++, offset);
      break;
      // Type 0 writes its TOP values as literals and repeats the parent list inside a subquery, so
      // the ids are bound twice.
      case 0:
        for(int j=0; j<parentIds.length; j++) q.setParameter(index++, parentIds[j]);
        for(int j=0; j<parentIds.length; j++) q.setParameter(index++, parentIds[j]);
      break;
      // Type 2 opens with SELECT LIMIT ? ?, so offset and limit take positions 1 and 2, ahead of
      // the ids.
      case 2:
        q.setParameter(index++, offset);
        q.setParameter(index++, limit);
        for(int j=0; j<parentIds.length; j++) q.setParameter(index++, parentIds[j]);
      break;
      case 3:
        for(int j=0; j<parentIds.length; j++) q.setParameter(index++, parentIds[j]);
      break;
    }

    // this database type gets the page cut out of the full result
    if (DatabaseType.getDatabaseTypeCode() == 3)
      return q.list(offset, limit);
    
    return q.all();
  }

  public int countChildren(long[] parentIds, int onlyCompleted) throws Exception
  {
    ResultSetQuery rsQuery =
        new SqlUpdate(buildCountSql(parentIds.length, onlyCompleted)).prepare();
    
    int index = 1;
    for(int j=0; j<parentIds.length; j++) 
      rsQuery.setParameter(index++, parentIds[j]);
    
    ResultSet rs = rsQuery.executeQuery2();
    // COUNT(*) without GROUP BY yields exactly one row, so the cursor is moved onto it before
    // reading column 1.
    rs.next();
    
    return rs.getInt(1);
  }

  private String buildCountSql(int parentCount, int onlyCompleted) throws Exception
  {
    String head =
        new StringBuffer("SELECT COUNT(*) FROM CALENDAREVENTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
        toString();

    String tail = 
        new StringBuffer(") AND MD.etype >1").
        toString();

    StringBuffer sb = 
        new StringBuffer(head);
      // The head already holds the first placeholder, so 3 parents add two OR terms and 1 parent
      // adds none.
      for(int j=1;j<parentCount;j++)      sb.append(" OR D.IDparent=?");
      sb.append(     tail);

    // Type codes 0 and 4 get 0, and types 1 to 3 get false. An unknown code throws only when this
    // filter is requested.
    if (onlyCompleted == COMPLETED_TRUE)
    {
      sb.append(" AND completed=");

      switch(DatabaseType.getDatabaseTypeCode())
      {
        case 0 :
        case 4 : sb.append('0');
          break;
        case 1 :
        case 2 : sb.append("false");
          break;
        case 3 : sb.append("false");
          break;
        default:
          throw new Exception("DbType invalid: " +
              DatabaseType.getDatabaseTypeCode());
      }
    }
    
    return sb.toString();
  }
}
