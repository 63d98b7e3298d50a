/*
 * Configures a connected statement that turns each row into a Community, taking its SQL body and
 * two configuration entries from three texts decoded once at class load. getSqlBody returns
 * queryNames[2], and configure sends queryNames[0] then queryNames[1] to the sink.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class DomainSchemaProvider extends ConnectedStatementBase
{
	private static String[] queryNames = new String[3];
	static
	{
		queryNames[0] = decodeString(decodeChars(""));
		queryNames[1] = decodeString(decodeChars(""));
		queryNames[2] = decodeString(decodeChars(""));		
	}
	
	protected EntityRecord createEntity() throws Exception
	{
		return new Community();
	}

	protected String getSqlBody() throws Exception
	{
		return queryNames[2];
	}

	protected void configure(MessageSink sink)
	{
		sink.showMessage(queryNames[0]);
		sink.showMessage(queryNames[1]);
	}
	
	 /**
	  * Returns the source as a char array; a one-character source first has that character XORed
	  * with 121.
	  */
	 private static char[] decodeChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (121 ^ chrs[0]);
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
	          keyval = 81;
	          break;
	        case 1: 
	          keyval = 82;
	          break;
	        case 2: 
	          keyval = 29;
	          break;
	        case 3: 
	          keyval = 89;
	          break;         
	        default: 
	          keyval = 121;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }	


}
