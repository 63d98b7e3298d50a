/*
 * Builds one paged SELECT over a parent's children that joins DATUM with the type-specific table
 * DatumFetcher names. It filters by the fetcher's clause and type and orders by one checked
 * column. The SQL form is chosen from DatabaseType's code when the statement is created, and each
 * form places the paging parts differently. DatumFactory is the loader for the rows.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.RecordLoader;

class DatumQuery extends SqlBatchBase {

    protected RecordLoader getLoader() throws Exception {
        return DatumFactory.getInstance();

    }
    private final DatumFetcher spec;
	
	private String orderColumn;
	
	private boolean ascending;
	
	private boolean upperOrder;
	
	private int offset;
	
	private int pageSize;
	
	protected String createStatement()
    {
		// Picks the alias to order by: MD, the joined table, when the fetcher is case-insensitive,
		// otherwise D, the DATUM row.
		String ta = DatumFetcher.isCaseInsensitive( spec ) ? "MD" : "D";
        switch( DatabaseType.getDatabaseTypeCode() )
        {
        default:
            throw new RuntimeException(
            "Illegal db type: " + DatabaseType.getDatabaseTypeCode() );

        // Codes 1 and 4 bind the parent id first, then the LIMIT and OFFSET values.
        case 1:
        case 4:
	        return
	"SELECT D.*, MD.* FROM " + DatumFetcher.getJoinTable( spec ) + " AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID " + 
    "WHERE D.IDparent=? " + DatumFetcher.getFilterClause( spec ) + " AND D.TYPE=" + DatumFetcher.getType( spec )
	+ " ORDER BY " + ta + "." + orderColumn + (
	ascending ? " ASC" : " DESC" ) + " LIMIT ? OFFSET ?";
		
			// Here the two paging placeholders come before the parent id placeholder, so they are
			// bound first.
			case 2:
	        return
	"SELECT LIMIT ? ? D.*, MD.* FROM " + DatumFetcher.getJoinTable( spec ) + " AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID " + 
    "WHERE D.IDparent=? " + DatumFetcher.getFilterClause( spec ) + " AND D.TYPE=" + DatumFetcher.getType( spec )
	+ " ORDER BY " + ta + "." + orderColumn + (
	ascending ? " ASC" : " DESC" );
		
			// pageSize and offset are written into the text itself, and rows are skipped by
			// excluding the ids of the first offset rows in the same order.
			case 0:
            String str =
            "SELECT TOP " + pageSize + " D.*, MD.* FROM " + DatumFetcher.getJoinTable( spec ) + " AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID " + 
            "WHERE D.IDparent=? " + DatumFetcher.getFilterClause( spec ) + " AND D.TYPE=" + DatumFetcher.getType( spec );
            if ( offset > 0 ) {
	            // Example: pageSize 20 and offset 40 gives the top 20 rows whose ids are not among
	            // the top 40, and the subquery needs its own parent id bound as the second
	            // parameter. Appending 1 to the alias gives MD1 or D1, which match the subquery's
	            // own aliases.
	            str +=
" AND D.ID NOT IN (" +
"SELECT TOP " + offset + " D1.ID FROM " + DatumFetcher.getJoinTable( spec ) + " AS MD1 INNER JOIN DATUM AS D1 ON MD1.ID=D1.ID " + 
"WHERE D1.IDparent=? " + DatumFetcher.getFilterClause( spec ) + " AND D1.TYPE=" + DatumFetcher.getType( spec )
+ " ORDER BY " + ta + "1." + orderColumn + (
		ascending ? " ASC" : " DESC" ) + ")";
	        }
		str += " ORDER BY " + ta +
         "." + orderColumn + ( ascending ? " ASC" : " DESC" );
		return str;
			
			// No paging appears in this SQL; upperOrder wraps the order column in UPPER for
			// case-insensitive sorting.
			case 3:
	        return
	"SELECT D.*, MD.* FROM " + DatumFetcher.getJoinTable( spec ) + " AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID " + 
    "WHERE D.IDparent=? " + DatumFetcher.getFilterClause( spec ) + " AND D.TYPE=" + DatumFetcher.getType( spec )
	+ " ORDER BY " + (
	upperOrder ? "UPPER(" + ta + "." + orderColumn + ")" : ta + "." + orderColumn
			) + ( ascending ? " ASC" : " DESC" );
		
    	}
		
		        /* NOTREACHED */
  }
	
    DatumQuery( final DatumFetcher spec, String orderColumn, boolean ascending, boolean upperOrder ) 
    {
		
		this.spec = spec;
		this.orderColumn = checkColumnName( orderColumn );
		this.ascending = ascending;
		this.upperOrder = upperOrder;
	
	}
	
	/**
	 * The column name is pasted into the SQL text, so only non-empty names made of letters, digits
	 * and underscores that do not start with a digit pass. "sent_2" passes, while "2sent" or "a-b"
	 * throw IllegalArgumentException, and a null name is passed through unchanged.
	 */
	private static String checkColumnName( String column )
	{
		if ( column == null ) {
			return null;
		}
		boolean valid = column.length() > 0 && !Character.isDigit( column.charAt( 0 ) );
		for ( int i = 0; valid && i < column.length(); i++ ) {
			char c = column.charAt( i );
			valid = Character.isLetterOrDigit( c ) || c == '_';
		}
		if ( !valid ) {
			throw new IllegalArgumentException( "Illegal order column: " + column );
		}
		return column;
	}
	
	/**
	 * pageSize and offset are written into the SQL only for code 0. The four-argument constructor
	 * leaves both at 0.
	 */
	DatumQuery( final DatumFetcher spec, String orderColumn, boolean ascending, boolean upperOrder, int pageSize, int offset)
    
    {
		this(spec, orderColumn, ascending, upperOrder);
		
		this.pageSize = pageSize;
		this.offset = offset;
		
	}
	
}
