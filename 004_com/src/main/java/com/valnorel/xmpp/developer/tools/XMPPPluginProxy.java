/*
 * Adapts an XMPPPlugin to the server's UserProvider interface, passing roster, user, password,
 * preference and message calls to the plugin. License, seat-limit and login-id questions go to a
 * ServerManagerImplInterface instead. licenseCheckState is one static int shared by every instance
 * and read by LicensedServerManagerImpl's checks.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

/**
 * A proxy for the XMPP Plugin (if any) which allows an intercept
 * an implementation of certain functions
 */
public class XMPPPluginProxy implements UserProvider
{
    private XMPPPlugin xplugin;
    private ServerManagerImplInterface manager;
	/**
	 * Starts at 0; LicensedServerManagerImpl.init may increment it, and any nonzero value changes
	 * that class's checking branches.
	 */
	public static int licenseCheckState;

    public XMPPPluginProxy(XMPPPlugin xplugin, ServerManagerImplInterface manager)
    {
        this.xplugin = xplugin;
        this.manager = manager;
    }


	public Iterator getRoster(String username, String domain) throws Exception
	{
        return this.xplugin.getRoster(username, domain);
	}

	public boolean isExistingUsername(String username, String domain) throws Exception
	{
        return this.xplugin.isExistingUsername(username, domain);
	}

	/**
	 * A manager hit returns the full name cached by prepareLoginId and skips the plugin; only a
	 * null result falls back to password authentication.
	 */
	public String authenticate(String username, String loginId, String domain) throws Exception
	{
        // Check if this is a direct authentication without access to user's password
        // In that case, username, domain and full name are determined through loginId
        String directAuth = manager.authenticateByLoginId(username, loginId, domain);
        if (directAuth != null)
            return directAuth;

        // Otherwise, perform authentication through traditional means
        return this.xplugin.authenticate(username, loginId, domain);
	}

	/**
	 * Server "properties" are stored as plugin preferences under the same name.
	 */
	public void storeProperty(String username, String domain, String name, String value) throws Exception
	{
        xplugin.storePreference(username, domain, name, value);
	}

	public String retrieveProperty(String username, String domain, String name) throws Exception
	{
        return xplugin.retrievePreference(username, domain, name);
	}

	public String getLicenseMessage(String username,String to,String encoding) throws Exception
	{
        return manager.getLicenseMessage(username, to, encoding);
	}

	public String getLicensee() throws Exception
	{
        return manager.getLicensee();
	}

	public String getPassword(String username, String domain) throws Exception
	{
        return xplugin.getPassword(username, domain);
	}

    /**
     * Failures from the plugin are logged and swallowed, so a presence event never throws back
     * into the server.
     */
    public void eventUserPresence(String username,String domain,boolean present)
    {
        try
        {
            xplugin.eventUserPresence(username, domain, present);
        }
        catch (Throwable e)
        {
            AbstractLogger.getInstance().logException(0, e);
        }
    }

    public int getMaxUsers()
    {
        return manager.getMaxUsers();
    }

    public void notifyMaxUsersExceeded() throws ServiceException
    {
        manager.notifyMaxUsersExceeded();
    }

	@Override
	public boolean setPassword(String username, String domain, String password)
			throws Exception {
		// Password changes are refused without consulting the plugin.
		return false;
	}

	@Override
	public String processMessage(String username, String node, 
			String domain, String localName, String localDomain,
			String message) throws Exception 
	{
		// Passes username, domain, node and message, in that order, to the plugin.
		return this.xplugin.processMessage(username, domain, node, message);
	}


}
