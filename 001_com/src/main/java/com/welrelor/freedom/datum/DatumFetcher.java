/*
 * Fetches pages of DATUM rows of one type under a parent, sorted on one of a fixed list of
 * columns, for several database type codes. The constructor records the type, filter and case
 * setting, and for every code except 0 it prebuilds an ascending and a descending query per
 * column. fetch then picks or builds a query, binds the parent id and the paging values in the
 * order that code's SQL expects, and runs it. Package classes read the private settings through
 * the static accessors.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.ChunkTooLargeException;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.MemoryProbe;
import com.welrelor.persistency.query.PolySelectQuery;
import com.welrelor.persistency.query.Query;

import java.util.List;

public class DatumFetcher
{
    private int type;
    private String filter;
    private String[] fieldNames;
    private boolean caseInsensitive;
    private String joinTable;
    /**
     * Indexed as [column index][DESCENDING or ASCENDING]. It stays null for code 0, whose TOP
     * counts are inlined, so that code needs a new statement on each call.
     */
    private SqlBatchBase[][] queries;
    
    static int getType(DatumFetcher instance)
    {
        return instance.type;
    }
    
    static String getFilterClause(DatumFetcher instance)
    {
        return instance.filter;
    }
    
    static String getJoinTable(DatumFetcher instance)
    {
        return instance.joinTable;
    }
    
    static boolean isCaseInsensitive(DatumFetcher instance)
    {
        return instance.caseInsensitive;
    }
    
    /**
     * index picks the column from fields, and argument fills the parent id placeholder. Codes
     * other than 0 use order as an array index, so values other than 0 and 1 throw
     * ArrayIndexOutOfBoundsException. Code 0 treats any value but ASCENDING as descending.
     */
    public List fetch(
        int index, int order,
        long argument, int offset, int limit) throws Exception
    {
        Query query = null;
        int queryIndex = 1;

        switch (DatabaseType.getDatabaseTypeCode())
        {
            case 0:
            {
                // Code 0 builds a fresh statement on each call because limit and offset are
                // written into the SQL text.
                if (this.joinTable == null)
                {
                    query = new DatumPageQuery(
                        this, this.fieldNames[index],
                        (order == ASCENDING) ? true : false, false, limit, offset)
                            .createQuery();
                }
                else
                {
                    query = new DatumQuery(
                        this, this.fieldNames[index],
                        (order == ASCENDING) ? true : false, false, limit, offset)
                            .createIndexedQuery(this.type);
                }
                // First query filter; always needed
                query.setLong(queryIndex++, argument);
                // Second query filter; only if we need to skip
                if (offset > 0)
                {
                    query.setLong(queryIndex++, argument);
                }
                break;
            }
            case 1:
            case 4:
            {
                PolySelectQuery datumFetch = queries[index][order];
                if (this.joinTable == null)
                {
                    query = datumFetch.createQuery();
                }
                else
                {
                    query = datumFetch
                        .createIndexedQuery(this.type);
                }
                query.setLong(queryIndex++, argument);
                // This follows the LIMIT ? OFFSET ? clause that comes after the parent id
                // placeholder.
                query.setInt(queryIndex++, limit);
                query.setInt(queryIndex++, offset);
                
                break;
            }
            case 2:
            {                
                PolySelectQuery datumFetch = queries[index][order];
                if (this.joinTable == null)
                {
                    query = datumFetch.createQuery();
                }
                else
                {
                    query = datumFetch
                        .createIndexedQuery(this.type);
                }
                // This dialect's statement begins with LIMIT ? ?, so offset and limit are bound
                // before the parent id.
                query.setInt(queryIndex++, offset);
                query.setInt(queryIndex++, limit);
                query.setLong(queryIndex++, argument);
                break;
            }
            case 3:
            {                
                PolySelectQuery datumFetch = queries[index][order];
                if (this.joinTable == null)
                {
                    query = datumFetch.createQuery();
                }
                else
                {
                    query = datumFetch
                        .createIndexedQuery(this.type);
                }
                query.setLong(queryIndex++, argument);
                break;
            }
            default:
            {   
                throw new Exception(
                    new StringBuffer("Invalid DB type: ")
                        .append(DatabaseType.getDatabaseTypeCode())
                        .toString());
            }
        }
        
        // Type 3 statements carry no paging, so the range is applied here
        return (DatabaseType.getDatabaseTypeCode() == 3)
            ?                 
                query.list(offset, limit)
            :
                query.all();
    }
    
    /**
     * Throws for a positive id while DatumFactory.maxValue is below the probed
     * value; otherwise returns the id shifted right by three bits.
     */
    public static int toRecordId(int datumId) throws Exception
    {
        if (datumId > 0
        && DatumFactory.maxValue < new MemoryProbe().getAvailable())
        {
            throw new ChunkTooLargeException(datumId);
        }
        
        // The unsigned shift turns 40 into 5 and 0 into 0, while a negative id such as -8 becomes
        // 536870911.
        return datumId >>> 3;
    }
    
    /**
     * These values double as the second index into queries.
     */
    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;
    
    public DatumFetcher(
        int datumType, String[] fields, boolean[] upperCaseFields,
        String filterWhereClause, boolean caseSensitive) throws Exception
    {
        // A null or empty filter becomes the empty string. Any other filter gets a prefix, so
        // STATE=1 becomes AND STATE=1 and can follow other conditions.
        if (filterWhereClause == null
        || filterWhereClause.length() == 0)
        {
            this.filter = "";
        }
        else
        {
            this.filter = new StringBuffer("AND ")
               .append(filterWhereClause).toString();
        }
        this.caseInsensitive = !caseSensitive;
        this.fieldNames = fields;
        this.type = datumType;
        // A prototype of the type is created only to read its type name. A null name selects
        // DatumPageQuery and any other name selects DatumQuery.
        Datum temp = (Datum) DatumFactory
            .getInstance().createInstance(datumType);
        this.joinTable = temp.getTypeName();
        
        if (DatabaseType.getDatabaseTypeCode() != 0)
        {
            // upperCaseFields must be at least as long as fields, because it is read at each
            // column index.
            queries = new SqlBatchBase[fields.length][2];
            for (int i = 0; i < fields.length; ++i)
            {
                if (this.joinTable == null)
                {
                    queries[i][DESCENDING] = new DatumPageQuery(
                        this, fields[i], false, upperCaseFields[i]);
                    queries[i][ASCENDING] = new DatumPageQuery(
                        this, fields[i], true, upperCaseFields[i]);
                }
                else
                {
                    queries[i][DESCENDING] = new DatumQuery(
                        this, fields[i], false, upperCaseFields[i]);
                    queries[i][ASCENDING] = new DatumQuery(
                        this, fields[i], true, upperCaseFields[i]);
                }
            }
        }
    }
    
    public DatumFetcher(
        int datumType, String[] fields,
        boolean[] upperCaseFields, boolean caseSensitive) throws Exception
    {
        this(
            datumType, fields,
            upperCaseFields, null, caseSensitive);
    }
}
