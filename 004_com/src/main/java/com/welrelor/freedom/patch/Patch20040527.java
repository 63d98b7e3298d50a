/*
 * Grants a permission to every user class of every domain in the server config. For each domain it
 * first fetches the administrator account. For each class of that domain it adds the permission to
 * the class datum and then passes the datum to context.invoke, along with the administrator's user
 * key and the domain id. When PatchDbUtil.stopEarly is set, both loops end after their first pass.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Iterator;

public class Patch20040527 implements ContextPatch 
{

    // Encoded string constants, decoded when the class is loaded
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    public void apply (ServerContext context)
        throws Exception
    {
        // The flag is read once, so it stays fixed for the whole run.
        boolean stopEarly = PatchDbUtil.stopEarly;
        context.getRegistry().logMessage (1, strings[2]);
        
        for (Iterator di = context.getServerConfig().getDomains(); 
                di.hasNext(); ) {
            UserDomain domain = (UserDomain) di.next();
            
            UserAccount dela = null;
            try {
                dela = context.getServerConfig().getAdministrator (
                    domain.getId());
            }
            catch (LogicException e) {
                // With stopEarly clear, a domain whose administrator lookup throws LogicException
                // is skipped, and its classes are left without the new permission.
                if (stopEarly)
                {
                }
                else
                    continue;
            }

            for (Iterator cli = context.getServerConfig()
                .getUserClasses(domain.getId()).iterator();
                    cli.hasNext(); ) {
                final UserClassDatum classDatum = (UserClassDatum) cli.next();
                // The permission is added to the datum before invoke is called, so invoke receives
                // the already updated class.
                classDatum.addPermission (strings[3]);
                // The domain id is boxed as a Long because invoke takes objects. strings[1] and
                // strings[0] come first, then the administrator key, the domain id and the datum.
                context.invoke (strings[1], strings[0], dela.getUserKey(), new Long (domain.getId()),
                    classDatum);
                // This break ends the class loop after one class. The check below ends the domain
                // loop after one domain.
                if (stopEarly)
                    break;
            }
            if (stopEarly)
                break;
        }
                
    }

    /**
     * The XOR with 0x1f applies only to single-char input. Longer input passes through unchanged.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 0x1f;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Keys cycle 59, 18, 44, 21, 31 by position modulo 5. For example, the char at position 5
        // uses key 59 again.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 31;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
