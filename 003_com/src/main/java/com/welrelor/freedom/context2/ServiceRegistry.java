/*
 * Static name-to-object registry plus a path check against the `AttachmentFactory` suffix list.
 * `register` accepts any object, but `lookup` casts to `NotificationProvider`, so it throws for
 * other types. The backing `HashMap` is unsynchronized, and `iterator` walks its live values.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.AttachmentFactory;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.calendar.ical.VCardMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceRegistry
{
    private static Map registry = new HashMap();

    public ServiceRegistry()
    {
    }

    public static void register(String s, Object notificationprovider)
    {
        registry.put(s, notificationprovider);
    }

    public static NotificationProvider lookup(String s)
    {
        return (NotificationProvider)registry.get(s);
    }

    public static Iterator iterator()
    {
        return registry.values().iterator();
    }

    public static int size()
    {
        return registry.size();
    }

    private static boolean isNotExcluded(String s)
    {
        int interruptFlag = RuntimeState.interruptFlag;
        Iterator iterator = AttachmentFactory.attachments.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            String s1 = (String)iterator.next();
            // Any list entry that `s` ends with excludes it, so with list ["x.org"] the host
            // "a.x.org" is excluded.
            if(s.endsWith(s1))
                return false;
            if(interruptFlag != 0)
                break;
        } while(true);
        return true;
    }

    public static boolean isPathAllowed(String s)
    {
        // An empty list rejects every path.
        if(AttachmentFactory.attachments.size() == 0)
            return false;
        boolean flag = isNotExcluded(VCardMapper.extractHost(s));
        // When the host is excluded, the result falls back to whether `DatabaseType.driverName` is
        // not excluded.
        if(!flag)
            flag = isNotExcluded(DatabaseType.driverName);
        return flag;
    }
}
