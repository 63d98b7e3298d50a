/*
 * Builds, for super-admins only, a snapshot of every registered web session, grouped by domain
 * name and then by user name, together with session and user counts and one action URL.
 * setPageContext does all the work and throws FreedomSecurityException before the registry is read
 * if the user is not a super-admin. The nested TreeMaps sort domains and users by key, and each
 * user's list holds that user's HttpSessionInfo objects in the order the registry iterator returns
 * them.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.HttpSessionInfo;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.WebSessionRegistry;
import com.welrelor.freedom.web.SessionUrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.jsp.PageContext;

/**
 * Bean used to extract the list of concurrent sessions.
 */
public class ActiveSessionsBean extends DynamicBean {
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
    
    public void setPageContext(PageContext ctx) throws Exception {
        super.setPageContext(ctx);
        
        if (!getUser().isSuperAdmin()) {        
            // The exception detail embeds the rejected user's login name between two constant
            // fragments.
            throw new FreedomSecurityException(strings[2],
                strings[5] + getUser().getLoginName() + strings[7]);
        }
        
        WebSessionRegistry registry = WebSessionRegistry.getInstance();
        SortedMap domains = new TreeMap();
        int sessionCount = 0, userCount = 0;
        // sessionCount grows in the loop update, once per session info, whether or not its user
        // was seen before.
        for (Iterator it = registry.allSessionInfos(); it.hasNext(); ++sessionCount) {
            HttpSessionInfo info = (HttpSessionInfo) it.next();
            
            SortedMap userlist;
            List pair;
            
            userlist = (SortedMap) domains.get(info.domainName);
            
            if (userlist == null) {
            	userlist = new TreeMap();
            	domains.put(info.domainName, userlist);
            }
            
            pair = (List) userlist.get(info.username);
            
            // userCount grows only on a new user name within a domain. Example: alice with two
            // sessions in one domain and one in another gives sessionCount 3 and userCount 2.
            if (pair == null) {
                // Capacity 2 is only a starting size; the list grows for users with more sessions.
                pair = new ArrayList(2);
                userlist.put(info.username, pair);
	            ++userCount;
            }
            
            pair.add(info);
	    }
	    
        put(strings[4], domains);
        put(strings[0], new Integer(sessionCount));
        put(strings[1], new Integer(userCount));
        
        // A fresh builder aimed at ActionServlet with one fixed parameter; it is not kept in a
        // field.
        SessionUrlBuilder reqparams = new SessionUrlBuilder(pageContext);     
        reqparams.setPath(ActionServlet.servletName);
        reqparams.setParameter(strings[6], strings[3]);
        put(strings[8], reqparams.getURL());
    }  

    /**
     * For a one-character literal, XORs it with 0x30 before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    // decodes the masked string constants
    private static String decode(char[] chars) {
        // XORs each character in place with a key chosen by its index mod 5 and interns the
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
