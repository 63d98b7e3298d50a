/*
 * Walks every domain in the server configuration, finds the account whose reference is the domain
 * id, and gives each user-class datum of that domain an extra permission before passing it to
 * ctx.invoke with the account's user key and the domain id as a Long. The stopEarly flag from
 * PatchDbUtil, copied once into ride, limits the run to the first datum of the first domain. All
 * literal text, including the log message pieces, comes from the strings table, which the two
 * static helpers fill when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Collection;
import java.util.Iterator;

public class Patch20040815a implements ContextPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        // Copied once, so every break below uses the value the flag had when apply started.
        boolean ride = PatchDbUtil.stopEarly;
        ctx
            .getRegistry()
            .log(
                1,
                strings[1] + this.getClass().getName()
                    + strings[4]);
        
        Iterator domains = ctx.getServerConfig().listDomains();
        while(domains.hasNext())
        {
            UserDomain domain = (UserDomain)domains.next();
        
            // Get account
            UserAccount account = null;
            try
            {
                account =
                    ctx.getServerConfig().findByRef(
                        domain.getDomainId());
            }
            catch (LogicException e)
            {
                // Without ride, a domain whose account lookup fails is skipped and gets no
                // permission changes.
                if(!ride)
                    continue;
            }
            
            
            Collection c = ctx.getServerConfig().getUserClassData(domain.getDomainId());            
            for(Iterator i = c.iterator(); i.hasNext();)
            {
                UserClassDatum ucd = (UserClassDatum)i.next();
    
                // The permission is added before invoke, so the invoked call receives the datum
                // already changed.
                ucd.addPermission(strings[0]);
                ctx.invoke(strings[3], strings[2], account
                    .getUserKey(), new Long(domain.getDomainId()), ucd);
                
                // With ride set, only the first datum of this domain is handled.
                if(ride)
                    break;
            }
            
            if(ride)
                break;
            
            
        }
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars(""))
    };

    /**
     * Gives xorDecode a char array it can change in place; a one-char array gets its only char
     * XORed with the default-case key before decoding.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 45;
        return c;
    }

    /**
     * Each char is XORed with one of five keys chosen by index mod 5: index 7 gives 7 % 5 = 2 and
     * uses the case 2 key. The result is interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 108;
                    break;
                case 1:
                    a[i] ^= 60;
                    break;
                case 2:
                    a[i] ^= 119;
                    break;
                case 3:
                    a[i] ^= 58;
                    break;
                default:
                    a[i] ^= 45;
                    break;
            }
        return new String(a).intern();
    }

}
