/*
 * Declares what the server manager adds to XMPPServerManager: setup from plugin properties,
 * one-time login id authentication, license queries, the user limit and address checks.
 * XMPPPluginProxy forwards its manager calls through these methods.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.valnorel.xmpp.developer.XMPPServerManager;
import com.welrelor.freedom.server.StatusException;

import java.util.Properties;

public interface ServerManagerImplInterface extends XMPPServerManager {
	
	void init(XMPPPlugin xplugin, Properties props) throws Exception;
	
	String authenticateByLoginId(String user, String loginId, String url);

	String getLicenseMessage(String offlinejid, String account, String address) throws Exception;
		
	String getLicensee();
	
	int getMaxUsers();

	void notifyMaxUsersExceeded() throws StatusException;

	void checkAddress(String accountAddress) throws Exception;
}
