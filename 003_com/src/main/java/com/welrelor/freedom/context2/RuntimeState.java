/*
 * Process-wide static holder for the services set during startup and read elsewhere, such as the
 * service used by `MessageCatalog` and `LoggingInterceptor`. It also holds `interruptFlag`, which
 * the loops in this package read to stop early. The check methods compare the current absolute
 * time with `ObjectFactory.expiry` and throw once it has passed. The fields are plain statics
 * without synchronization, so values written on one thread are visible on another only through
 * outside ordering.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.DetailedException;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.range.SequenceSource;

public class RuntimeState
{
    private static AbstractLogger settings;
    private static ShareStore session;
    private static FolderTreeProvider identity;
    private static FileStore store;
    private static ServerContext service;
    private static SequenceSource monitor;
    private static NewUserSetup dispatcher;
    /**
     * Read at entry by several loops, where any nonzero value makes them stop after one iteration;
     * `SettingsListener.applySettings` raises it when `TNode.enabled` is set.
     */
    public static int interruptFlag = 0;
    private static String suffix = decode(toChars(""));

    public RuntimeState()
    {
    }

    public static void setSession(ShareStore s)
    {
        session = s;
    }

    public static ShareStore getSession()
    {
        return session;
    }

    public static void setSettings(AbstractLogger logconfig)
    {
        settings = logconfig;
    }

    public static AbstractLogger getSettings()
    {
        return settings;
    }

    public static void setIdentity(FolderTreeProvider u)
    {
        identity = u;
    }

    public static FolderTreeProvider getIdentity()
    {
        return identity;
    }

    public static FileStore getStore()
    {
        return store;
    }

    public static void setStore(FileStore filestore1)
    {
        store = filestore1;
    }

    public static ServerContext getService()
    {
        return service;
    }

    public static void setService(ServerContext freedomcontext)
    {
        service = freedomcontext;
    }

    public static void setDispatcher(NewUserSetup newusersetup)
    {
        dispatcher = newusersetup;
    }

    public static NewUserSetup getDispatcher()
    {
        return dispatcher;
    }

    public static SequenceSource getMonitor()
    {
        return monitor;
    }

    public static void setMonitor(SequenceSource monitor1)
    {
        monitor = monitor1;
    }

    public static void checkExpiry(String s)
    {
        // Throws as soon as `expiry` is earlier than now, with the message `s` followed by
        // `suffix`.
        if(ObjectFactory.expiry < (new DateValue()).absoluteTime())
            throw new ErrorCodeException(s + suffix);
        else
            return;
    }

    public static void checkTimeLimit(String s, long l)
    {
        long l1 = (new DateValue()).absoluteTime();
        // Throws only when now is past both the given limit `l` and `expiry`.
        if(l1 > l && l1 > ObjectFactory.expiry)
            throw new ErrorCodeException(s + suffix);
        else
            return;
    }

    public static int checkedEighth(int i)
    {
        // Throws only for positive `i` once `expiry` has passed; otherwise returns an unsigned
        // shift by three, so 20 gives 2 and -8 gives 536870911.
        if(i > 0 && ObjectFactory.expiry < (new DateValue()).absoluteTime())
            throw new DetailedException(i);
        else
            return i >>> 3;
    }

    public static int divideWithinLimit(int i, long l)
    {
        long l1 = (new DateValue()).absoluteTime();
        // When both limits have passed and `i` is positive, `checkedEighth` is reached with
        // `expiry` already passed, so it throws.
        if(l1 > l && l1 > ObjectFactory.expiry && i > 0)
            return checkedEighth(i);
        else
            return (int)l / i;
    }

    private static char[] toChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] = (char)(ac[0] ^ 0x7a);
        return ac;
    }

    // Reverses the XOR encoding of a string constant.
    private static String decode(char ac[])
    {
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 35;
                break;
            case 1:
                key = 119;
                break;
            case 2:
                key = 60;
                break;
            case 3:
                key = 125;
                break;
            default:
                key = 122;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }

}
