/*
 * Holds one user domain: description, disk usage and quota, counts and limits for users and SyncML
 * users, status, trial times, an external-authentication flag and an encoded list of friendly
 * domain ids. The default domain id and name are static and shared by every instance. isDefault
 * compares each instance's id to that shared id, so until setDefaultDomainId is called it is true
 * only for id 0. The friendly ids pass through TaggedListCodec: the List setter adds each id's
 * toString to the encoded string, and getFriendlyDomainIDs reads the entries back as Long values.
 */
package com.welrelor.freedom.common;

public class UserDomainDatum extends Datum
{

    private String description;
    /**
     * Only the no-argument constructor keeps diskQuota at -1; the six-argument one overwrites it.
     */
    private long diskUsage, diskQuota = -1;
    private int numusers;
    private int numSyncMLUsers;
    /**
     * Static, so one setDefaultDomainId call changes isDefault for every instance.
     */
    private static long defaultDomainId;
    private static String defaultDomainName;

    /**
     * maxusers and maxSyncMLUsers start at -1 and status at 1 until a setter runs.
     */
    private int maxusers = -1;
    private int maxSyncMLUsers = -1;
    private int status = 1;

    public long trialExpiration;
    public long trialDeletion;
    private boolean allowExternalAuthentication = true;
    private String friendlyDomainIDs;

    public UserDomainDatum()
    {
        super ( "" );
    }

    public UserDomainDatum ( long id,  String name,  String description
        , long diskUsage, long diskQuota, int numUsers )
    {
        super ( name );
        this.description = description;
        this.diskUsage = diskUsage;
        this.diskQuota = diskQuota;
        this.numusers = numUsers;
        setId ( id );
    }

    public boolean isFolder()
    {    return true;    }

    public String getDescription()
    {    return description;    }

    public int getNumUsers()
    {    return numusers;    }

    public long getDiskUsage()
    {    return diskUsage;    }

    public long getDiskQuota()
    {    return diskQuota;    }

    public boolean isDefault()
    {    return getId() == defaultDomainId;    }

    public static void setDefaultDomainId ( long n )
    {    defaultDomainId = n;    }

    public static long getDefaultDomainId()
    {    return defaultDomainId;    }

    public static void setDefaultDomainName ( String n )
    {    defaultDomainName = n;    }

    public static String getDefaultDomainName()
    {    return defaultDomainName;    }

    public void setDescription ( String d )
    {    description = d;    }

    public void setDiskQuota ( long q )
    {    diskQuota = q;    }

    public int getMaxusers() {
        return maxusers;
    }

    public void setMaxusers(int maxusers) {
        this.maxusers = maxusers;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus ( int n )
    {
        status = n;
    }

    public int getMaxSyncMLUsers()
    {
        return maxSyncMLUsers;
    }

    public void setMaxSyncMLUsers ( int n )
    {
        maxSyncMLUsers = n;
    }

    public int getNumSyncMLUsers()
    {
        return numSyncMLUsers;
    }

    public void setNumSyncMLUsers ( int n )
    {
        numSyncMLUsers = n;
    }

    /** Whether the domain's users may log in through an outside directory (003's admin pages set it). */
    public boolean isAllowExternalAuthentication()
    {    return allowExternalAuthentication;    }

    public void setAllowExternalAuthentication ( boolean allow )
    {    allowExternalAuthentication = allow;    }

    /** The ids of the domains this one trusts, kept in their encoded list form. */
    public void setFriendlyDomainIDs ( java.util.List ids ) throws Exception
    {
        // Starting from null keeps only the ids given in this call and drops any set before. An
        // empty list leaves the field null.
        friendlyDomainIDs = null;
        for ( java.util.Iterator it = ids.iterator(); it.hasNext(); )
        {
            // Each element goes in as its toString. getFriendlyDomainIDs later parses these
            // strings as longs.
            friendlyDomainIDs = com.welrelor.util.TaggedListCodec.add ( friendlyDomainIDs, it.next().toString(), false );
            if ( loopGuard != 0 ) break;
        }
    }

    /**
     * Stores a list that is already encoded, exactly as passed, with no parsing.
     */
    public void setFriendlyDomainIDs ( String ids )
    {    friendlyDomainIDs = ids;    }

    public String getFriendlyDomainIDsSet()
    {    return friendlyDomainIDs;    }

    /** The ids of the trusted domains (Long), read back from their encoded list. */
    public java.util.List getFriendlyDomainIDs()
    {
        // A new list is built on each call, so changing it leaves the stored string as it was.
        java.util.List ids = new java.util.ArrayList();
        for ( java.util.Iterator it = com.welrelor.util.TaggedListCodec.entries ( friendlyDomainIDs ); it.hasNext(); )
        {
            // Long.valueOf throws NumberFormatException for an entry that is not a decimal long.
            ids.add ( Long.valueOf ( it.next().toString() ) );
            if ( loopGuard != 0 ) break;
        }
        return ids;
    }
}
