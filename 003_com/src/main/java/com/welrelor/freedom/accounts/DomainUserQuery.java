/*
 * Gives a NamedStatementBase its SQL as a fixed text, decoded once when the class loads and
 * returned unchanged by every buildSql call.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.sql.NamedStatementBase;

public class DomainUserQuery extends NamedStatementBase
{
	private static String queryName = decodeString(
			decodeChars(""));

	protected String buildSql() throws Exception
	{
		return queryName;
	}
	
	 /**
	  * Returns the source as a char array; a one-character source first has that character XORed
	  * with 93.
	  */
	 private static char[] decodeChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (93 ^ chrs[0]);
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
	          keyval = 13;
	          break;
	        case 1: 
	          keyval = 71;
	          break;
	        case 2: 
	          keyval = 95;
	          break;
	        case 3: 
	          keyval = 84;
	          break;         
	        default: 
	          keyval = 93;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }	
}
