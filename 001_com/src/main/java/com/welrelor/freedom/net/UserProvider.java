package com.welrelor.freedom.net;

import java.util.Iterator;

/**
 * Contract between the server and account storage for login, existence checks, rosters, presence,
 * properties, passwords and message processing. The shown implementation returns null from
 * authenticate on rejection. It returns an empty iterator from getRoster for an unknown domain.
 * Callers cast each roster element to XMPPRosterItem, so implementations must only put those in
 * it.
 */
public interface UserProvider
{

    /**
     * Validate the credentials of a user.
     */
    public String authenticate(String aNodeName, String aPassword, String aDomain)
    throws
        Exception;

    /**
     * Check whether a user exists.
     */
    public boolean isExistingUsername(String aName, String aDomain)
    throws
        Exception;

    /**
     * Get an iterator of XMPPRosterItem objects for the roster.
     */
    public Iterator getRoster(String aUsername, String aDomain)
    throws
        Exception;

    /**
     * Get the maximum number of users supported by this system.
     */
    public int getMaxUsers();

    /**
     * Handle the situation where the number of users connected has been exceeded.
     */
    public void notifyMaxUsersExceeded()
    throws
        StreamException;

    /**
     * Notify a change in the availability of a user.
     */
    public void eventUserPresence(String aUsername, String aDomain, boolean isAvailable);

    /**
     * Get the licensee.
     */
    public String getLicensee()
    throws
        Exception;

    /**
     * Get the license message.
     */
    public String getLicenseMessage(String aLicenseName, String aDomain, String aLocale)
    throws
        Exception;

    /**
     * Retrieve a property.
     */
    public String retrieveProperty(String aUsername, String aDomain, String aPropertyName)
    throws
        Exception;
    
    /**
     * Store a property.
     */
    public void storeProperty(String aUsername, String aDomain, String aPropertyName, String aPropertyValue)
    throws
        Exception;
    
    /**
     * Retrieve the password for a user.
     */
    public String getPassword(String aUsername, String aDomain)
    throws
        Exception;
    
    /**
     * Change the password for a user.
     */
    public boolean setPassword(String aUsername, String aDomain, String newPassword)
    throws
        Exception;

    /**
     * Process a message and return the processed message.
     */
    public String processMessage(
        String aFromUsername, String aFromDomain, String aToUsername, String aMessage)
    throws
        Exception;

}
