/*
 * Adapts an XMPPPlugin and a server manager to the UserProvider interface that the XMPP server
 * calls back into. User, roster, preference and presence calls go to the plugin, while license,
 * user-limit and login-id questions go to the manager. authenticate tries the manager's one-time
 * login ids first and falls back to the plugin. The static integrityCounter is shared with
 * ServerLicenseManager, which reads it in its checks.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

public class XMPPPluginProxy implements UserProvider {
	private XMPPPlugin xplugin;
	private ServerManagerImplInterface manager;
    /**
     * Zero by default; ServerLicenseManager.init raises it when TNode.enabled is set.
     */
    public static int integrityCounter;

	public XMPPPluginProxy(XMPPPlugin xplugin, ServerManagerImplInterface manager) {
		this.xplugin = xplugin;
		this.manager = manager;
	}
	
	public Iterator getRoster(String user, String domain) throws Exception {
		return xplugin.getRoster(user, domain);
	}

	public boolean isExistingUsername(String user, String domain) throws Exception {
		return xplugin.isExistingUsername(user, domain);
	}

	/**
	 * A non-null result means aid was a pending login id for this user and url. It is consumed, so
	 * reusing the same aid falls through to the plugin.
	 */
	public String authenticate(String user, String aid, String url) throws Exception {
		String pwd = manager.authenticateByLoginId(user, aid, url);
		if (pwd != null)
			return pwd;
		else
			return xplugin.authenticate(user, aid, url);
	}

	public void storeProperty(String user, String url, String name, String value) throws Exception {
		xplugin.storePreference(user, url, name, value);
	}

	public String retrieveProperty(String user, String url, String name) throws Exception {
		 return xplugin.retrievePreference(user, url, name);
	}

	public String getLicenseMessage(String offlinejid, String account, String address) throws Exception {
		return manager.getLicenseMessage(offlinejid, account, address);
	}

	public String getLicensee() throws Exception {
		return manager.getLicensee();
	}

	public String getPassword(String user, String domain) throws Exception {
		return xplugin.getPassword(user, domain);
	}

	public void eventUserPresence(String user, String domain, boolean present) {
		try {
			// Any Throwable from the plugin is logged here instead of reaching the server.
			xplugin.eventUserPresence(user, domain, present);
		} catch (Throwable t) {
			AbstractLogger.getInstance().logErrorAt(0, t);
		}
	}

	public int getMaxUsers() {
		return manager.getMaxUsers();
	}

	public void notifyMaxUsersExceeded() throws StatusException {
		manager.notifyMaxUsersExceeded();
	}

	public boolean setPassword(String user, String domain, String password) throws Exception {
		// Always refuses, so passwords cannot be changed through this provider.
		return false; 
	}

	public String processMessage(String from, String to, String subject, String body, String id, String messageType) throws Exception {
		 // Only from, subject, to and messageType reach the plugin, in that order; body and id are
		 // dropped.
		 return xplugin.processMessage(from, subject, to, messageType);
	}

}
