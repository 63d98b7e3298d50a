/*
 * Renders all rows of a JDBC result set as plain text. Each row lists one name=value line per
 * column. A null column is written as strings[1], each row ends with strings[2], and the text ends
 * with strings[0] followed by the number of rows.
 */
package com.welrelor.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetDump
{
    
	/**
	 * Decoded once at class load: index 0 precedes the row count, 1 stands for SQL null, and 2
	 * separates records.
	 */
	private static String[] strings = { xorDecode( stringToKeyChars( 
		"" ) ), 
		xorDecode( stringToKeyChars(
		"" ) ), xorDecode( stringToKeyChars( "" ) ) };

    /**
     * Advances the cursor to the end, so the result set is fully consumed; a caller cannot reread
     * it afterwards with a forward-only result set.
     */
    public static String toText( ResultSet results )
        throws SQLException 
		{
        ResultSetMetaData resultMeta = results.getMetaData();
        StringBuffer result = new StringBuffer();

		int recordCount = 0;
        while ( results.next() )
			{
           	// JDBC column indexes run from 1 to getColumnCount inclusive. Example: columns id and
           	// name give "id=..." and "name=..." lines for every row.
           	for ( int i=1; i <= resultMeta.getColumnCount(); ++i )
				{
        	       result.append( resultMeta.getColumnName( i ) ).append( '=' );
            	   Object obj = results.getObject( i );
                   // getObject returns null for SQL NULL; strings[1] is written instead of calling
                   // toString on it.
                   if ( obj == null )
				   {
                       result.append( strings[ 1 ] );
                   }
				   else
				   {
                       result.append( obj.toString() );
                   }
				   result.append( '\n' );
			   }
				result.append( strings[ 2 ] );
				++recordCount;
 		   }
    	   // With no rows, the output is just strings[0] followed by 0.
    	   result.append( strings[ 0 ] ).append( recordCount );
        return result.toString();
   		 }
    

    
	/**
	 * For input shorter than two chars, the first char is XORed with the decoder's last key value.
	 */
	private static char[] stringToKeyChars(String str) {
	char[] chars = str.toCharArray();
	if ( chars.length < 2 )
		chars[ 0 ] ^= 0x51;
	return chars;
}

private static String xorDecode( char[] str ) {
	char ch;
	for ( int i=0, len=str.length; i < len; i++ ) {
		char c = str[ i ];
		switch ( i % 5 ) {
			case 0:
				ch = 0x0F;
				break;
			case 1:
				ch = 0x5F;
				break;
			case 2:
				ch = 0x7D;
				break;
			case 3:
				ch = 0x1A;
				break;
			default:
				ch = 0x51;
				break;
		}
		str[ i ] = (char)( c ^ ch );
	}
	return (new String( str )).intern();
}
}
