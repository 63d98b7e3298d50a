/*
 * Configures a connected statement whose rows are created by createRow as Community objects typed
 * as SqlPersistentObject. Its two texts are decoded once at class load. getSqlBody returns
 * queryNames[1], and configure sends queryNames[0] as the only entry.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.data.MessageSink;
import com.welrelor.freedom.sql.ConnectedStatementBase;

class DomainTaskProvider extends ConnectedStatementBase
{
	private static String[] queryNames = new String[2];
	static
	{
		queryNames[0] = decodeString(decodeChars(""));
		queryNames[1] = decodeString(decodeChars(""));		
	}
	
	protected SqlPersistentObject createRow() throws Exception
	{
		return new Community();
	}

	protected String getSqlBody() throws Exception
	{
		return queryNames[1];
	}

	protected void configure(MessageSink sink)
	{
		sink.showMessage(queryNames[0]);
	}
	
	 /**
	  * Returns the source as a char array; a one-character source first has that character XORed
	  * with 40.
	  */
	 private static char[] decodeChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (40 ^ chrs[0]);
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
	          keyval = 21;
	          break;
	        case 1: 
	          keyval = 125;
	          break;
	        case 2: 
	          keyval = 97;
	          break;
	        case 3: 
	          keyval = 53;
	          break;         
	        default: 
	          keyval = 40;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }	

}
