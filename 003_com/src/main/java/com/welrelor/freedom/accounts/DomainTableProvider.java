/*
 * Configures a connected statement that turns each row into a UserAccount, taking its SQL body and
 * two configuration entries from three texts decoded once at class load. getSqlBody returns
 * queryNames[0], and configure sends queryNames[1] then queryNames[2] to the sink.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class DomainTableProvider extends ConnectedStatementBase
{
	private static String[] queryNames = new String[3];
	static
	{
		queryNames[0] = decodeString(decodeChars(""));
		queryNames[1] = decodeString(decodeChars(""));		
		queryNames[2] = decodeString(decodeChars(""));		
	}
	
	protected String getSqlBody() throws Exception
	{
		return queryNames[0];
	}

	protected EntityRecord createEntity() throws Exception
	{
		return new UserAccount();
	}

	protected void configure(MessageSink sink)
	{
		sink.showMessage(queryNames[1]);
		sink.showMessage(queryNames[2]);
	}
	
	 /**
	  * Returns the source as a char array; a one-character source first has that character XORed
	  * with 58.
	  */
	 private static char[] decodeChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (58 ^ chrs[0]);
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
	          keyval = 113;
	          break;
	        case 1: 
	          keyval = 122;
	          break;
	        case 2: 
	          keyval = 6;
	          break;
	        case 3: 
	          keyval = 111;
	          break;         
	        default: 
	          keyval = 58;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }	
	

}
