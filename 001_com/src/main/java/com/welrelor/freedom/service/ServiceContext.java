package com.welrelor.freedom.service;

import com.welrelor.freedom.datum2.WombatAppDatum;

/**
 * Paths in the resource store of the users' web applications (datum2.WombatAppDatum): the store
 * names a file "/root//rest", its root folder ending in "//".
 */
public class ServiceContext
{
    /** The file of an application under name: "/Wombats//W_&lt;id&gt;/name". */
    public static String resourceKey(long wombatId, String name)
    {
        return WombatAppDatum.ROOT + 'W' + '_' + wombatId + '/' + name;
    }

    /** A folder path "/root/rest" in the store's form "/root//rest"; a path in that form stays. */
    public static String toResourcePath(String path)
    {
        if (path.indexOf("//") != -1)
            return path;
        int end = path.indexOf('/', 1);
        return end == -1 ? path + "//" : path.substring(0, end) + '/' + path.substring(end);
    }
}
