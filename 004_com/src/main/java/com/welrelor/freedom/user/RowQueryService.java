/*
 * Runs paged and counted account queries against a table chosen by index, optionally narrowed by
 * filter text from the caller. Unlike RowQueryBuilder, query builds a fresh FilterRequest on every
 * call from the filter, the table names[arg] and whether abortHint equals MODE_SECOND, then binds
 * parent and false before fetching according to the dialect. countRows builds its own count
 * statement through SimpleQuery, binds the same two leading parameters and returns the row count.
 * In both paths the filter goes into the statement text, and a blank filter adds nothing.
 */
package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;

import java.sql.ResultSet;
import java.util.List;

public class RowQueryService
{

	/**
	 * Indexed by the arg of query, so arg must lie in 0..names.length-1.
	 */
	private String[] names;

	public static final int MODE_FIRST = 0;
	public static final int MODE_SECOND = 1;
	
	public RowQueryService(String[] names) {
		this.names = names;
	}
	
	private class FilterRequest
	extends RangeQueryBase
	{
		// Construct the query 
		private String table;
		private String filter;
		private boolean reverse;
		
		FilterRequest(String s, String primaryTable, boolean b) 
		{
			this.table = primaryTable;
			reverse = b;
			filter = s;
		}
		
		protected DbRecord createResult()
		throws Exception
		{
			return new UserAccount(); 
		}
		
		protected String getQuery() 
		{
			// Trim is used only for the blank test, and the untrimmed filter is what gets
			// inserted. "   " adds nothing, while " x" is wrapped as " x". A null filter throws
			// NullPointerException.
			String filterS = filter.trim().length() == 0 ? "" : strings[1]+filter+strings[3];
			// reverse true selects strings[2], and false selects strings[6].
			String orderBy = reverse?
				strings[2]:
					strings[6];
			String query = null;
			switch (DatabaseDialect.getDialectCode())
			{		
				case 0:
				case 3:
				{
					// The filter fragment comes before the table name in the text, and the
					// ordering fragment comes after it.
					query = strings[4]+filterS+strings[7]
						+table+orderBy;
					break;
				}
				case 1:
				case 4:
				{
		    		query = strings[4]+filterS+strings[7]
                           +table+orderBy+strings[0];
		    		break;
				}
				default:
					throw new RuntimeException(strings[5]+DatabaseDialect.getDialectCode());
			}
			return query;
		}

		
	    private static char[] decodeChars(String s) 
	    {
	        char data[] = s.toCharArray();
	        if (data.length<2) data[0]^=0x3c;
	        return data;
	    }
	    
	    private static String decodeString(char data[]) 
	    {
	        int i=0;
	        char mask[] = new char[] {112,67,30,114,60};
	        for (char c : data) data[(int)i++]^=mask[(int)((i-1)%mask.length)];
	        return new String(data).intern();
	    }
	    
	    private static String[] strings = new String[] 
	    {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
	    };
	 
	}

	public List query(String s, int arg, int abortHint, long parent, int first, int count) 
	throws Exception 
	{
		QueryExecutor crs = null;
		// abortHint is compared with MODE_SECOND instead of being used as an index, so any value
		// other than 1 gives the forward ordering without throwing.
		FilterRequest fr = new FilterRequest(s,names[arg], abortHint == MODE_SECOND);
		int param=1;	
		switch (DatabaseDialect.getDialectCode())
		{		
			case 0:
			case 3:
			{
				crs = fr.fetchRange(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				crs.setLong(param++,parent);
				// The second parameter is false here, where RowQueryBuilder binds true in the same
				// position.
				crs.setBoolean(param++, false);	
				break;
			}
			// these dialects take the row count and offset as query parameters
			case 1:
			case 4:
			{
				crs = fr.fetchRange(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				crs.setLong(param++,parent);
				crs.setBoolean(param++, false);
		        // Count precedes first, as in RowQueryBuilder; with first=0 and count=25,
		        // parameter 3 gets 25 and parameter 4 gets 0.
		        crs.setInt(param++,count);
		        crs.setInt(param++,first);
	    		break;
			}
			default:
				// This refers to the outer class's strings array, not FilterRequest's own, since
				// query belongs to the outer class.
				throw new Exception(strings[0]+DatabaseDialect.getDialectCode());
		}
		if (DatabaseDialect.isTransactional())
			return crs.fetchRange(first,count);
		else
			return crs.fetchAll();
	}
	
	public int countRows(long parent, String filter) throws Exception
	{
		// Uses the outer strings[2] and strings[1] around the filter, with the same blank test as
		// FilterRequest; a null filter throws here too.
		String filterS = filter.trim().length() == 0 ? "" : strings[2]+filter+strings[1];
					
		String count = strings[3]
		+(filterS);
		// The count statement is strings[3] followed by the filter fragment, with no table name or
		// ordering appended.
		ResultSetSource cq = (new SimpleQuery(count)).createResult();
		int param=1;
		cq.setLong(param++,parent);
		cq.setBoolean(param++, false);
		
		// Returns the count as an int, after binding parent and false in the same two positions
		// that query uses.
		return cq.count();
	}
  
	private static char[] decodeChars(String s) 
	{
	    char data[] = s.toCharArray();
	    if (data.length<2) data[0]^=2;
	    return data;
	}
    
	private static String decodeString(char data[]) 
	{
	    int i=0;
	    char mask[] = new char[] {127,108,83,127,2};
	    for (char c : data) data[(int)i++]^=mask[(int)((i-1)%mask.length)];
	    return new String(data).intern();
	}
    
	private static String[] strings = new String[] 
	{
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
	};
	
}
