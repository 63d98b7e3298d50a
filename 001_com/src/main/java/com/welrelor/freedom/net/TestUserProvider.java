/*
 * A fixed in-memory UserProvider. The constructor fills two domains with generated users mapped to
 * display strings, and authenticate and getRoster read that map. The other methods store nothing
 * and return fixed values, such as the unchanged body from processMessage and -1 from getMaxUsers.
 */
package com.welrelor.freedom.net;

import com.valnorel.b.XMPPRosterItem;
import com.welrelor.util.EmptyIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TestUserProvider implements UserProvider
{
    /**
     * Maps a domain name to a map from user name to display string.
     */
    private HashMap accounts = new HashMap();

    public String processMessage(String aFrom, String aTo, String aId, String aBody)
    throws
        Exception
    {
        return aBody;
    }

    public boolean setPassword(String aName, String aDomain, String aPassword)
    throws
        Exception
    {
        return false;
    }

    public void notifyMaxUsersExceeded()
    {
    }

    public int getMaxUsers()
    {
        return -1;
    }

    public void eventUserPresence(String aName, String aDomain, boolean isOnline)
    {
    }

    public String getPassword(String aName, String aDomain)
    throws
        Exception
    {
        return null;
    }

    public String getLicensee()
    throws
        Exception
    {
        return "test";
    }

    public String getLicenseMessage(String aLicensee, String aProduct, String aLocale)
    throws
        Exception
    {
        return null;
    }

    public String retrieveProperty(String aName, String aDomain, String aProperty)
    throws
        Exception
    {
        return null;
    }

    public void storeProperty(String anAccountName, String aDomain, String aPropertyName, String aValue)
    throws
        Exception
    {
    }

    public String authenticate(String aUsername, String aPassword, String aToDomain)
    {
        String result;
        // A login succeeds only when the password equals the user name and that user exists in the
        // requested domain, and the display string is returned. For example, "a7" with password
        // "a7" in the first domain yields "aname7 abcdefghi"; any failure yields null.
        if (aUsername.equals(aPassword))
        {
            HashMap users = (HashMap) accounts.get(aToDomain);
            if (users == null)
            {
                result = null;
            }
            else
            {
                result = (String) users.get(aUsername);
            }
        }
        else
        {
            result = null;
        }
        return result;
    }

    public boolean isExistingUsername(String aName, String aDomain)
    {
        // Only the domain is checked, so every name counts as existing in the two filled domains.
        return aDomain.equals("h10620") || aDomain.equals("coogee");
    }

    public Iterator getRoster(String aName, String aDomain)
    throws
        Exception
    {
        Map users = (Map) accounts.get(aDomain);
        if (users == null)
        {
            return EmptyIterator.getInstance();
        }

        ArrayList result = new ArrayList();
        int index = 0;
        // HashMap iteration order is unspecified, so which two users land in group1 is not fixed;
        // every later user goes to group2.
        for (Iterator names=users.entrySet().iterator(); names.hasNext(); )
        {
            Map.Entry nameEntry = (Map.Entry) names.next();
            result.add(
                    new XMPPRosterItem(
                            (String) nameEntry.getKey(),
                            index<2 ? "group1" : "group2",
                            (String) nameEntry.getValue()));
            index++;
        }
        return result.iterator();
    }

    public TestUserProvider()
    {
        super();

        HashMap users1 = new HashMap();
        accounts.put("h10620", users1);

        HashMap users2 = new HashMap();
        accounts.put("coogee", users2);

        int index;
        // The first domain gets 1000 users (a0 to a499 and d0 to d499) and the second gets 2000;
        // for example, key "d3" maps to "dname3 abcdefghi".
        for (index=0; index<500; index++)
        {
            users1.put("a"+index, new StringBuffer("aname").append(index).append(" abcdefghi").toString());
            users1.put("d"+index, new StringBuffer("dname").append(index).append(" abcdefghi").toString());
        }
        for (index=0; index<1000; index++)
        {
            users2.put("a"+index, new StringBuffer("aname").append(index).append(" abcdefghi").toString());
            users2.put("d"+index, new StringBuffer("dname").append(index).append(" abcdefghi").toString());
        }
    }

}
