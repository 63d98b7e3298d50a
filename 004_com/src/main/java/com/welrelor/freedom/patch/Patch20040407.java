/*
 * Grants one extra permission to every class datum of every user domain. apply walks the domains
 * from listUsers() and looks up each domain's account by its id. For each UserClassDatum from
 * getClassData it adds strings[0] and passes the datum to context.invoke with the account's user
 * key and the domain id. The do/while loop ends only through its break statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Collection;
import java.util.Iterator;

public class Patch20040407
    implements ContextPatch
{

    public Patch20040407()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        // With stopEarly set, processing stops after the first datum of the first domain.
        boolean single = PatchDbUtil.stopEarly;
        context.getPatchLogger().log(1, strings[3]);
        Iterator userDomains = context.getServerConfig().listUsers();
        do
        {
            if(!userDomains.hasNext())
                break;
            UserDomain userDomain = (UserDomain)userDomains.next();
            UserAccount userAcct = null;
            try
            {
                userAcct = context.getServerConfig().findByRef(userDomain.getDomainId());
            }
            catch(LogicException e)
            {
                // Without stopEarly, a domain whose account lookup throws LogicException is
                // skipped and the loop moves to the next one.
                if(!single)
                    continue;
            }
            Collection classData = context.getServerConfig().getClassData(userDomain.getDomainId());
            for(Iterator i = classData.iterator(); i.hasNext();)
            {
                UserClassDatum ucd = (UserClassDatum)i.next();
                ucd.addPermission(strings[0]);
                // The datum passed is the same object just given the permission; the domain id is
                // boxed as a Long for invoke.
                context.invoke(strings[1], strings[2], userAcct.getUserKey(), new Long(userDomain.getDomainId()), ucd);
                if(single)
                    break;
            }

            if(single)
                break;
        } while(true);
    }

    private static String strings[] = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x24, the value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x24;
        return chars;
    }

    // Undoes the five-byte XOR mask applied to the stored strings.
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for(int i = 0; length > i; i++)
        {
            char c = chars[i];
            int key;
            switch(i % 5)
            {
            case 0:
                key = 23;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 122;
                break;
            case 3:
                key = 31;
                break;
            default:
                key = 36;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
