/*
 * Builds one ordered page of DATUM rows for a parent and the owning fetcher's type, in the SQL
 * form that the current database type code calls for. The type is written into the text as a
 * literal, so the parent id is the only filter placeholder. Paging appears as placeholders for
 * codes 1, 2 and 4, as inlined TOP counts for code 0, and not at all for code 3, where the caller
 * pages the result. The code is read each time the statement is built.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.RecordLoader;

class DatumPageQuery extends SqlBatchBase
{
    private boolean upperCase;
    /**
     * Only the code 0 form reads skip and limit, and the four-argument constructor leaves both at
     * 0.
     */
    private int skip;
    private int limit;
    private DatumFetcher owner;
    private String orderColumn;
    private boolean ascending;
    
    protected String createStatement()
    {
        switch (DatabaseType.getDatabaseTypeCode())
        {
            case 0:
            {
                // Example: limit 20, skip 40, type 7 and column NAME in ascending order give
                // SELECT TOP 20 ... WHERE D.IDparent=? AND D.TYPE=7 AND D.ID NOT IN (SELECT TOP 40
                // D1.ID ... WHERE D1.IDparent=? AND D1.TYPE=7 ORDER BY D1.NAME ASC) ORDER BY
                // D.NAME ASC, so the parent id is bound twice.
                String sql = new StringBuffer("SELECT TOP ")
                        .append(limit)
                        .append(" D.* FROM DATUM AS D ")
                        .append("WHERE D.IDparent=? AND D.TYPE=")
                        .append(DatumFetcher.getType(this.owner))
                        .toString();
                // With no skip, the subquery and its second placeholder are left out, which is why
                // the caller binds the parent id a second time only for a positive offset.
                if (this.skip > 0)
                {
                    sql = new StringBuffer(sql)
                        .append(" AND D.ID NOT IN (")
                        .append("SELECT TOP ")
                        .append(this.skip)
                        .append(" D1.ID FROM DATUM AS D1  ")
                        .append("WHERE D1.IDparent=? AND D1.TYPE=")
                        .append(DatumFetcher.getType(this.owner))
                        .append(" ORDER BY D1.")
                        .append(this.orderColumn)
                        .append(this.ascending ? " ASC" : " DESC")
                        .append(")").toString();
                }
                return new StringBuffer(sql)
                        .append(" ORDER BY D.")
                        .append(this.orderColumn)
                        .append(this.ascending ? " ASC" : " DESC").toString();
            }
            case 1:
            case 4:
                // The placeholders run in this order: parent id, then LIMIT, then OFFSET.
                return new StringBuffer("SELECT D.* FROM DATUM AS D WHERE D.IDparent=?  AND D.TYPE=")
                    .append(DatumFetcher.getType(this.owner))
                    .append(" ORDER BY D.")
                    .append(this.orderColumn)
                    .append(this.ascending ? " ASC" : " DESC")
                    .append(" LIMIT ? OFFSET ?").toString();
            case 2:
                // The fetcher binds the offset first, then the limit, then the parent id.
                return new StringBuffer("SELECT LIMIT ? ? D.* FROM DATUM AS D WHERE D.IDparent=?  AND D.TYPE=")
                    .append(DatumFetcher.getType(this.owner))
                    .append(" ORDER BY D.")
                    .append(this.orderColumn)
                    .append(this.ascending ? " ASC" : " DESC").toString();
            case 3:
                // Only this form honours upperCase, by ordering on UPPER(column), and it has no
                // paging clause.
                return new StringBuffer("SELECT D.* FROM DATUM AS D WHERE D.IDparent=?  AND D.TYPE=")
                    .append(DatumFetcher.getType(this.owner))
                    .append(" ORDER BY ")
                    .append(
                        (this.upperCase)
                        ?
                            new StringBuffer("UPPER(D.")
                            .append(this.orderColumn)
                            .append(")").toString()
                        : 
                            new StringBuffer("D.")
                            .append(this.orderColumn).toString()
                    )
                    .append(this.ascending ? " ASC" : " DESC").toString();
            default:
                // The exception is unchecked because createStatement declares no checked
                // exceptions.
                throw new RuntimeException(
                    new StringBuffer("Illegal db type: ")
                        .append(DatabaseType.getDatabaseTypeCode())
                        .toString());
        }
    }
    
    protected RecordLoader getLoader() throws Exception {
        return DatumFactory.getInstance();
    }
    
    
    DatumPageQuery(
        DatumFetcher owner, String valueColumn,
        boolean ascending, boolean upperCase,
        int limit, int skip)
    {
        this(owner, valueColumn, ascending, upperCase);
        this.owner = owner;
        this.limit = limit;
        this.skip = skip;
    }
    
    DatumPageQuery(
        DatumFetcher owner,
        String valueColumn, boolean ascending, boolean upperCase)
    {
        this.owner = owner;
        this.orderColumn = valueColumn;
        this.ascending = ascending;
        this.upperCase = upperCase;
    }
}
