/*
 * For each account id, finds the user's local mail folder at path strings[1] and runs the update
 * strings[0] with that folder's key. One SimpleUpdate is built before the loop, and a new
 * statement is prepared from it for each account. A failure for one account is logged and does not
 * stop the loop.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;

import java.util.Collection;
import java.util.Iterator;

public class Patch20040413
    implements ContextPatch
{
    private static String[] strings = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    public Patch20040413()
    {
    }

    public void apply(ServerContext context)
        throws Exception
    {
        boolean single = PatchDbUtil.stopEarly;
        context.getPatchLogger().log(1, strings[2]);
        // Created once and reused; each account prepares its own statement from it.
        SimpleUpdate updateFolderId = new SimpleUpdate(strings[0]);
        Collection accountIds = context.getServerConfig().getAccountIds();
        for(Iterator i = accountIds.iterator(); i.hasNext();)
        {
            Long account_id = (Long)i.next();
            try
            {
                UserAccount userAcct = context.getServerConfig().findAccount(account_id.longValue());
                LocalMailFolder folder = MailManager.instance.getFolderFromPath(userAcct.getUserKey(), strings[1], 1);
                // A missing folder leaves this account untouched and no update runs.
                if(folder != null)
                {
                    long folderId = folder.getKey();
                    RowCounter counter = updateFolderId.prepareStatement();
                    // Only parameter 1 is bound, to the folder key.
                    counter.setLong(1, folderId);
                    counter.execute();
                }
            }
            catch(Throwable t)
            {
                // Catches Throwable, so failures from findAccount, getFolderFromPath or the update
                // are logged at level 0 and the next account is tried.
                AbstractLogger.getInstance().logException(0, t);
            }
            // In stopEarly mode only the first account is tried, whether it succeeded or not.
            if(single)
                break;
        }

    }

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Uses 0x23, the value decode applies at index 4.
        if(chars.length < 2)
            chars[0] ^= 0x23;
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
                key = 124;
                break;
            case 1:
                key = 61;
                break;
            case 2:
                key = 24;
                break;
            case 3:
                key = 60;
                break;
            default:
                key = 35;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

}
