/*
 * Base class for the JSP beans: a HashMap that pages read values from, together with the page
 * context and helpers that find the current user. getUserKey searches the page's scopes for the
 * key and throws when it is absent. getUser then loads the account from DatabaseManager by that
 * key's user id.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.UserKey;

import java.util.HashMap;

import javax.servlet.jsp.PageContext;

public abstract class DynamicBean extends HashMap {

	protected PageContext pageContext;
	/**
	 * Static, so it is shared by every bean and every thread. Subclasses stop their loops after
	 * one element when it is nonzero; the default of zero lets loops run in full.
	 */
	public static int flag = 0;
  	
	public void setPageContext(PageContext pageContext)
			throws Exception
	{
		this.pageContext = pageContext;
	}
  	
	public UserKey getUserKey()
			throws Exception
	{
		// findAttribute searches the page, request, session and application scopes in order.
		UserKey userKey = (UserKey)pageContext.findAttribute(lookupKeys[0]);

		if (userKey == null) 
		{
			// The exception message is the text held in lookupKeys[1].
			throw new Exception(lookupKeys[1]);
		}

		return userKey;
	}

	public UserAccount getUser()
			throws Exception
	{
		UserKey ukey = getUserKey();
		// The account is returned exactly as the handler gives it, without a null check.
		UserAccount user = DatabaseManager.getHandler().getUser(ukey.userID);

		return user;
	}
  	
    private static char[] toScrambledChars(String in)
    {
      char[] out = in.toCharArray();
      
      if (out.length < 2)
      {
        out[0] = (char)(out[0] ^ 0x34);
      }
      return out;
    }
  
    // XOR-decodes a key with a repeating five-value mask
    private static String decodeString(char[] in)
    {
      for(int i=0, j=in.length; i < j; ++i)
      {
        switch(i % 5)
          {
          case 0: in[i] = (char)(in[i] ^ 0x23); break;
          case 1: in[i] = (char)(in[i] ^ 0x46); break;
          case 2: in[i] = (char)(in[i] ^ 0x1C); break;
          case 3: in[i] = (char)(in[i] ^ 0x2A); break;
          default:in[i] = (char)(in[i] ^ 0x34); break;
          }
      }
      return new String(in).intern();
    }
  
    private static String[] lookupKeys = {
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars(""))};
}
