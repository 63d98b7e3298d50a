/*
 * Configures a connected statement whose rows are created as Community entities, using a fixed SQL
 * body plus entries chosen by two flags given at construction. The four texts are decoded once at
 * class load. getSqlBody returns queryNames[3], configure sends the others to the sink, and the
 * statement reports itself as not grouped.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class DomainFilterProvider extends ConnectedStatementBase
{
	private boolean withDetails;
	private boolean withSummary;
	private static String[] queryNames = new String[4];
	static
	{
		queryNames[0] = decodeString(decodeChars(""));
		queryNames[1] = decodeString(decodeChars(""));
		queryNames[2] = decodeString(decodeChars(""));
		queryNames[3] = decodeString(decodeChars(""));		
	}
	
	DomainFilterProvider(boolean withDetails, boolean withSummary)
	{
		this.withDetails = withDetails;
		this.withSummary = withSummary;
	}
	
	
	protected EntityRecord createEntity() throws Exception
	{
		return new Community();
	}

	protected String getSqlBody() throws Exception
	{
		return queryNames[3];
	}

	public boolean isGrouped()
	{
		return false;
	}

	/**
	 * Entries go out in a fixed order: queryNames[2] when withDetails is set, then queryNames[0]
	 * when withSummary is set, then queryNames[1] always. For example, (true, false) emits
	 * queryNames[2] then queryNames[1].
	 */
	protected void configure(MessageSink sink)
	{
		if(withDetails)
			sink.showMessage(queryNames[2]);
		if(withSummary)
			sink.showMessage(queryNames[0]);
		sink.showMessage(queryNames[1]);
	}
	
	 /**
	  * Returns the source as a char array; a one-character source first has that character XORed
	  * with 101.
	  */
	 private static char[] decodeChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (101 ^ chrs[0]);
	   return chrs;        
	 }
	 
	 /**
	  * XORs each character in place with one of five keys picked by position modulo 5, then
	  * returns the interned string.
	  */
	 private static String decodeString(char[] chars)
	 {
	    char[] chrs = chars;          
	    for(int i = 0, len = chrs.length; i < len; i++)
	     {
	      char c = chrs[i];
	      int keyval = 0;
	      switch(i % 5)
	       {
	        case 0: 
	          keyval = 57;
	          break;
	        case 1: 
	          keyval = 18;
	          break;
	        case 2: 
	          keyval = 97;
	          break;
	        case 3: 
	          keyval = 8;
	          break;         
	        default: 
	          keyval = 101;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }	
}
