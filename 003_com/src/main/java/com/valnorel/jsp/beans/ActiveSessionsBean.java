/*
 * Builds an admin-only view of live HTTP sessions. It refuses non-admin users, then walks
 * SessionManager's session infos and groups them into a map from domain name to username to
 * session list, with both levels sorted by key. It publishes that map, the session count, the
 * distinct-user count and a FolderHandler URL as page attributes. All of this happens in
 * setPageContext, after the superclass has set up the page and the user.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.HttpSessionInfo;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionManager;
import com.welrelor.freedom.web.SessionUrlEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.jsp.PageContext;

public class ActiveSessionsBean extends DynamicBean
{
	
	@Override
	public void setPageContext ( PageContext page ) throws Exception
	{
		// When nonzero, the loop stops after the first session, so each count is at most one.
		int flowFlag = DynamicBean.controlFlag;
		super.setPageContext(page);
		
		// Checked before any session data is read, so non-admins get a security exception and no
		// attributes are set.
		if ( ! getUser().isAdmin() )
		{			
			throw new FreedomSecurityException(
				encodedStrings[5], encodedStrings[0] + getUser().getName() + encodedStrings[8]);				
		}	
		
		SessionManager mgr = SessionManager.getInstance();
		SortedMap infoMap = new TreeMap();
		int userCount=0, sessionCount=0;
		
		for ( Iterator i=mgr.sessionInfos();i.hasNext();)
		{
			HttpSessionInfo si = (HttpSessionInfo) i.next();

			// Each map level is created the first time its key is seen. userCount grows only for a
			// username new within its domain, so one name in two domains counts twice, while
			// sessionCount grows for every session. For example, alice with two sessions and bob
			// with one in a single domain give 2 users and 3 sessions.
			SortedMap userMap = (SortedMap) infoMap.get(si.domainName);

			if(userMap==null)
			{
				userMap = new TreeMap();
				infoMap.put(si.domainName, userMap);
			}

			List userList = (List)userMap.get (si.username);

			if(userList==null)
			{
				userList = new ArrayList(2);
				userMap.put(si.username,userList);
				userCount ++;
			}

			userList.add(si);
			sessionCount ++;
			if (flowFlag != 0) break;
		}
		
		put(encodedStrings[3], infoMap );
		put(encodedStrings[4], new Integer(sessionCount) );
		put(encodedStrings[2], new Integer(userCount) );
		
		// A fresh encoder with no default query, so the URL carries only the servlet and one
		// parameter.
		SessionUrlEncoder reqparams = new SessionUrlEncoder(pageContext);
		reqparams.setServlet( FolderHandler.servletName );
		reqparams.setParameter(encodedStrings[7], encodedStrings[6]);
		put(encodedStrings[1], reqparams.getUrl());
	}
  /**
   * Turns a table literal into a char array; when it has fewer than two chars, the first char is
   * also XORed with '6'.
   */
  private static char[] toScrambledChars(java.lang.String toScramble) 
  {
    char[] result = toScramble.toCharArray();
    if (result.length < 2) {
      result[0] ^= '6';
    }
    return result;
  }
  
  // Reverses the XOR scrambling of the string table with a 5-byte key.
  private static java.lang.String decodeString(char[] toDecode)
  {
    // Decodes in place with a key chosen by position mod 5, and interns the result.
    char[] result = toDecode;
    int resultLength = result.length;
    
    for (int i = 0; i < resultLength; i++) {
      char c = result[i];
      
      switch (i % 5)
      {
      case 0: 
        c = (char)(c ^ 0x12);
        break;
      case 1: 
        c = (char)(c ^ 0x58);
        break;
      case 2: 
        c = (char)(c ^ 0x76);
        break;
      case 3: 
        c = (char)(c ^ 0x9);
        break;
      default: 
        c = (char)(c ^ 0x36);
      }
      
      result[i] = c;
    }
    return new java.lang.String(result).intern();
  }

  /**
   * Attribute keys and messages, decoded once at class load and picked by index in setPageContext.
   */
  private static java.lang.String[] encodedStrings = {
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars(""))
              };
}
