/*
 * Extends XMPPServerManager with start-up and the license, seat-limit and login-id hooks that
 * XMPPPluginProxy calls on its manager.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.valnorel.xmpp.developer.XMPPServerManager;
import com.welrelor.freedom.server.ServiceException;

import java.util.Properties;

public interface ServerManagerImplInterface extends XMPPServerManager
{
    void init(XMPPPlugin plugin, Properties properties) throws Exception;
    /**
     * The proxy passes (username, loginId, domain) in this order; null means use normal
     * authentication.
     */
    String authenticateByLoginId(String username, String loginid, String domain);
    String getLicenseMessage(String username,String to,String encoding) throws Exception;
    String getLicensee();
    void checkAddress(String address) throws Exception;
    int getMaxUsers();
    void notifyMaxUsersExceeded() throws ServiceException;
}
