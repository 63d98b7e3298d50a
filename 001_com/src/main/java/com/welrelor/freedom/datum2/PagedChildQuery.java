/*
 * Builds the SQL for one page of child datum rows. It joins the given table, aliased MD, to DATUM,
 * aliased D, on ID, filters by one or more parent ids and etype 2, and orders by one column. When
 * completedOnly is set, it adds a completed=0 or completed=false condition. The statement's shape
 * depends on the database type code read each time createStatement runs.
 * DatumListLoader.loadChildren binds parameters in the matching order, so any change to the
 * placeholders here must be mirrored there. All state is fixed in the constructor, and
 * DatumFactory's instance maps the rows.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.persistency.RecordLoader;

class PagedChildQuery
    extends SqlBatchBase
{
  private int offset;
  private int limit;

  private String tableName;
  /**
   * This is the prefix for the order column: D when ordering by name, MD otherwise. Case 0 appends
   * 1 to it to address the subquery's D1 or MD1.
   */
  String alias; 

  private String orderColumn;
  private boolean ascending;
  /**
   * This is the number of IDparent placeholders in each OR list, and it must equal the number of
   * ids the caller binds there.
   */
  int parentCount;
  private boolean completedOnly;

  protected String createStatement()
  {
    switch (DatabaseType.getDatabaseTypeCode())
    {
    case 0:
    {
      // Here limit and offset are literals in TOP clauses, not placeholders. The page is the first
      // limit rows whose IDs are not among the first offset rows, and both selects use the same
      // filter and order. For example, offset 20 and limit 10 give SELECT TOP 10 ... NOT IN
      // (SELECT TOP 20 D1.ID ...).
      String head1 =
          new StringBuffer("SELECT TOP ").
              append(limit).
              append(" D.* FROM ").
              append(tableName).
              append(" AS MD LEFT JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
              toString();
      String head2 =
          new StringBuffer(") AND MD.etype=2 ").
              append(completedOnly
                 ? "AND completed=0"
                 : "").
              append(" AND MD.ID NOT IN (SELECT TOP ").
              append(offset).
              append(" D1.ID FROM ").
              append(tableName).
              append(" AS MD1 JOIN DATUM AS D1 ON MD1.ID=D1.ID WHERE (D1.IDparent=?").
              toString();
      // The inner ORDER BY uses the alias plus 1, for example MD1.end_date. Its closing
      // parenthesis ends the NOT IN list before the outer ORDER BY.
      String tail =
          new StringBuffer(") AND MD1.etype=2 ").
              append(completedOnly
                     ? "AND completed=0"
                     : "").
              append(" ORDER BY ").
              append(alias).
              append("1.").
              append(orderColumn).
              append(ascending
                     ? " ASC"
                     : " DESC").
              append(") ORDER BY ").
              append(alias).
              append(".").
              append(orderColumn).
              append(ascending
                     ? " ASC"
                     : " DESC").
              toString();

      StringBuffer sb = new StringBuffer(head1);

      // The first placeholder is already in head1. The same count is repeated for the subquery at
      // the second loop, so 3 parents yield 6 id placeholders in all.
      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D.IDparent=?");

      sb.append(head2);

      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D1.IDparent=?");

      sb.append(tail);

      return sb.toString();
    }

    // LIMIT ? OFFSET ? are the last two placeholders, after the parent ids, and the completed
    // filter uses the literal false.
    case 1:
    {
      String head =
          new StringBuffer("SELECT D.* FROM ").
              append(tableName).
              append(" AS MD LEFT JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
              toString();
      String tail =
          new StringBuffer(") AND MD.etype=2 ").
              append(completedOnly
                     ? "AND completed=false"
                     : "").
              append(" ORDER BY ").
              append(alias).
              append(".").
              append(orderColumn).
              append(ascending
                     ? " ASC"
                     : " DESC").
              append(" LIMIT ? OFFSET ?").
              toString();

      StringBuffer sb = new StringBuffer(head);

      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D.IDparent=?");

      sb.append(tail);

      return sb.toString();
    }

    // The paging placeholders come first, in SELECT LIMIT ? ?, before the parent ids. This case
    // joins with INNER JOIN where the others use LEFT JOIN.
    case 2:
    {
      String head =
          new StringBuffer("SELECT LIMIT ? ? D.* FROM ").
              append(tableName).
              append(" AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
              toString();
      String tail =
          new StringBuffer(") AND MD.etype=2 ").
              append(completedOnly
                     ? "AND completed=0"
                     : "").
              append(" ORDER BY ").
              append(alias).
              append(".").
              append(orderColumn).
              append(ascending
                     ? " ASC"
                     : " DESC").
              toString();

      StringBuffer sb = new StringBuffer(head);

      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D.IDparent=?");

      sb.append(tail);

      return sb.toString();
    }

    // Same shape and placeholder order as case 1, but the completed filter compares with 0.
    case 4:
    {
      String head =
          new StringBuffer("SELECT D.* FROM ").
              append(tableName).
              append(" AS MD LEFT JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
              toString();

      String tail =
          new StringBuffer(") AND MD.etype=2 ").
              append(completedOnly
                     ? "AND completed=0"
                     : "").
              append(" ORDER BY ").
              append(alias).
              append(".").
              append(orderColumn).
              append(ascending
                     ? " ASC"
                     : " DESC").
              append(" LIMIT ? OFFSET ?").
              toString();

      StringBuffer sb = new StringBuffer(head);

      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D.IDparent=?");

      sb.append(tail);
      return sb.toString();
    }

    // no paging in SQL; the caller pages the result
    case 3:
    {
      String head =
          new StringBuffer("SELECT D.* FROM ").
              append(tableName).
              append(" AS MD LEFT JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?").
              toString();

      String tail =
          new StringBuffer(") AND MD.etype=2 ").
              append(completedOnly
                     ? "AND completed=false"
                     : "").
              append(" ORDER BY ").
              toString();
      // end_date sorts by its raw value, and any other column is wrapped in UPPER so text sorts
      // without regard to case. For example, orderColumn name with ascending gives ORDER BY
      // UPPER(D.name) ASC.
      if (orderColumn.equals("end_date")) {
        tail = new StringBuffer(tail).
            append(alias).
            append(".").
            append(orderColumn).
            toString();
      } else {
        tail = new StringBuffer(tail).
            append("UPPER(").append(alias).
            append(".").append(orderColumn).
            append(")").toString();
      }
      // The direction is appended after either branch, so both orderings end in ASC or DESC.
      tail = new StringBuffer(tail).
          append(ascending
                 ? " ASC"
                 : " DESC").toString();

      StringBuffer sb = new StringBuffer(head);

      for (int j = 1;
           j < parentCount;
           j++)
        sb.append(" OR D.IDparent=?");

      sb.append(tail);

      return sb.toString();
    }

    // Unknown type codes fail with an unchecked exception when the statement is built.
    default:
      throw new RuntimeException("Illegal db type: " +
                                 DatabaseType.getDatabaseTypeCode());
    }
  }

  protected RecordLoader getLoader() throws Exception
  {
    return DatumFactory.getInstance();
  }

  PagedChildQuery(DatumListLoader datumListLoader,
                  int parentCount,
                  String tableName, 
                  String orderColumn, 
                  boolean ascending,
                  int offset,
                  int limit,
                  boolean completedOnly)
  {
    this.limit = limit;
    this.offset = offset;
    this.parentCount = parentCount;
    this.tableName = tableName;

    this.orderColumn = orderColumn;
    this.ascending = ascending;
    // Only the exact string name selects alias D. orderColumn itself is concatenated unquoted into
    // the SQL, so it must be a column valid for the chosen alias.
    this.alias = "name".equals(orderColumn) ? "D" : "MD";
    this.completedOnly = completedOnly;
  }
}
