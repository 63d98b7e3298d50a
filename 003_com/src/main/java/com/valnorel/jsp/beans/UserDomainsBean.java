/*
 * Picks the domains a JSP page lists for the current user. setPageContext stores every domain from
 * UserService when one server property is true, or when the user is a system account and a second
 * property is true. Otherwise it stores a list holding the user's own domain followed by each
 * friendly domain. The friendly domains are looked up with the system user's key, and one that
 * fails to load is logged and left out.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.Log;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.PageContext;

public class UserDomainsBean extends DynamicBean
{
    public UserDomainsBean()
    {
        super();
    }

    private static String []
    $_strs =
    {
        decodeString(toScrambledChars("")), 
        decodeString(toScrambledChars("")), 
        decodeString(toScrambledChars(""))
    };

    @Override
    public void setPageContext(PageContext ctx) throws Exception
    {
        int flag = DynamicBean.flag;
        super.setPageContext(ctx);

        TypedProperties serverProperties = RuntimeState.getService().getServerProperties();
        // The system-account check runs only when the first property is not true, and the second
        // property is read only for system accounts.
        if(serverProperties.isTrueChecked($_strs[0], false)
            || (getUser().isSystemAccount()
            && serverProperties.isTrueChecked($_strs[2], false)))
        {
            Collection domainList = UserService.instance.getAllDomains();
            put($_strs[1], domainList);
            // With DynamicBean.flag nonzero, control falls through, and the per-user list below
            // replaces the full list under the same key.
            if (flag == 0)
                return;
        }

        UserKey userKey = getUserKey();
        // The user's own domain is looked up with the user's own key and domain ID and is always
        // first in the list.
        UserDomainDatum userDomainDatum = UserService.instance.getDomain(userKey, userKey.domainId);
        Collection domainList1 = new ArrayList();
        domainList1.add(userDomainDatum);
        for (Long domainID : (List<Long>) userDomainDatum.getFriendlyDomainIDs())
        {
            try
            {
                domainList1.add(
                    UserService.instance.getDomain(
                        RuntimeState.getService().getUserManager().getSystemUser().getUserKey(),
                        domainID.longValue()));
            }
            catch (Exception e)
            {
                // The failure is logged at level 2 and the loop goes on. With friendly IDs 5 and 9
                // where 9 fails, for example, the list holds the user's own domain and domain 5.
                Log.logErrorAtLevel(2, e);
            }
            if (flag != 0)
                break;
        }

        put($_strs[1], domainList1);
    }

    
    // single-character strings get an extra XOR on their only character
    private static char[] toScrambledChars(String pString)
    {
        char[] chars = pString.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x4D;
        return chars;
    }

    
    
    // undoes the XOR scrambling of the string constants, cycling through five keys
    private static String decodeString(char[] pcrap)
    {
        int n = 0;
        char[] cline = pcrap;

        for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
        {
            int nseed = 0; 

            switch(n1 % 5)
            {
                case 0:
                    nseed = 0x2B; 
                    break;

                case 1:
                    nseed = 0x0A; 
                    break;

                case 2:
                    nseed = 0x32; 
                    break;

                case 3:
                    nseed = 0x6D; 
                    break;

                default:
                    nseed = 0x4D; 
            }                   
                                

            cline[n1] ^= nseed;
        }
        return new String(cline).intern();
    }
}
