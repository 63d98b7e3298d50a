/*
 * Runs a paged account query against one of several named sources, choosing the statement text and
 * the parameter binding by the active database dialect. The constructor prebuilds two RowRequest
 * objects per name, one for each ordering. query picks one of them, with arg as the name index and
 * abortHint as the ordering index, then binds parameters and fetches. For dialects 1 and 4,
 * getQuery appends one more fragment and query binds count and first as extra parameters. Any
 * other dialect code makes both query and getQuery throw.
 */
package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.RangeQueryBase;

import java.sql.ResultSet;
import java.util.List;

public class RowQueryBuilder
{

	private String[] names;
	/**
	 * Index [i][0] holds the ordering with flag false and [i][1] the one with flag true, matching
	 * MODE_FIRST and MODE_SECOND. An arg outside 0..names.length-1, or an abortHint other than 0
	 * or 1, throws ArrayIndexOutOfBoundsException.
	 */
	private RowRequest[][] requests;

	public static final int MODE_FIRST = 0;
	public static final int MODE_SECOND = 1;
	
	public RowQueryBuilder(String[] names) {
		this.names = names;
		requests = new RowRequest[names.length][2];
		for (int i=0; i<names.length; i++) 
		{
			requests[i][0] = new RowRequest(names[i], false);
			requests[i][1] = new RowRequest(names[i], true);
		}
	}
	
	public List query(long parent, int arg, int abortHint, int first, int count) 
	throws Exception 
	{
		QueryExecutor crs = null;
		int param=1;
		switch (DatabaseDialect.getDialectCode())
		{		
			case 0:
			case 3:
			{
				// Parameter 1 is the parent id and parameter 2 is always true. Dialects 0 and 3
				// bind nothing more, so their paging is left to the fetch step at the end.
				crs = requests[arg][abortHint].fetchRange(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				crs.setLong(param++,parent);
				crs.setBoolean(param++, true);
				break;
			}
			// these dialects take the row count and offset as query parameters
			case 1:
			case 4:
			{
				crs = requests[arg][abortHint].fetchRange(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				crs.setLong(param++,parent);
				crs.setBoolean(param++, true);
		        // Count is bound before first, so this order has to match the placeholders in the
		        // fragment getQuery appends; with first=40 and count=20, parameter 3 gets 20 and
		        // parameter 4 gets 40.
		        crs.setInt(param++,count);
		        crs.setInt(param++,first);
	    		break;
			}
			default:
				throw new Exception(prefix+DatabaseDialect.getDialectCode());
		}
		// Transactional dialects fetch only the window that starts at first and holds count rows;
		// the others return every row the statement yields.
		if (DatabaseDialect.isTransactional())
			return crs.fetchRange(first,count);
		else
			return crs.fetchAll();
	}
	
    private static char[] decodeChars(String s) 
    {
        char data[] = s.toCharArray();
        if (data.length<2) data[0]^=7;
        return data;
    }
    
    private static String decodeString(char data[]) 
    {
        int i=0;
        char mask[] = new char[] {81,57,45,26,7};
        for (char c : data) data[(int)i++]^=mask[(int)((i-1)%mask.length)];
        return new String(data).intern();
    }
    
	/**
	 * Message start for the unsupported-dialect exception in query, computed once when the class
	 * initializes.
	 */
	private static String prefix = decodeString(decodeChars(""));

	private class RowRequest
	extends RangeQueryBase
	{
		// Construct the query 
		private String name;
		private boolean flag;
		private int limit;
		private int offset;
		
		RowRequest(String name, boolean b) 
		{
			this.name = name;
			flag = b;
		}
		
		RowRequest(String name, boolean flag2, int limit, int offset) 
		{
			this.name = name;
			flag = flag2;
			this.limit = limit;
			this.offset = offset;
		}
		
		/**
		 * Each fetched row is mapped into a new UserAccount.
		 */
		protected DbRecord createResult()
		throws Exception
		{
			return new UserAccount(); 
		}
		
		protected String getQuery() 
		{
			// flag true selects strings[1] as the ordering fragment, and false selects strings[0].
			String orderBy = flag?
					strings[1]:
						strings[0];
			String query = null;
			switch (DatabaseDialect.getDialectCode())
			{		
				case 0:
				case 3:
				{
					// The name is concatenated into the statement text rather than bound as a
					// parameter, so it comes straight from the array given to the constructor.
					query = strings[3]+name+orderBy;
					break;
				}
				case 1:
				case 4:
				{
		    		query = strings[3]+name+orderBy+strings[2];
		    		break;
				}
				default:
					// This throws an unchecked exception, whereas query throws a checked Exception
					// for the same unknown dialect code.
					throw new RuntimeException(strings[4]+DatabaseDialect.getDialectCode());
			}
			return query;
		}
		
	    private static char[] decodeChars(String s) 
	    {
	        char data[] = s.toCharArray();
	        if (data.length<2) data[0]^=0x7d;
	        return data;
	    }
	    
	    private static String decodeString(char data[]) 
	    {
	        int i=0;
	        char mask[] = new char[] {110,33,10,107,125};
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
	    };
	}
}
