/*
 * Connects the server to the XMPP daemon for admin broadcasts, headline messages, one-time login
 * IDs and port queries. init takes the XmppModule singleton and, when it exists, its engine and
 * the web-client address, then registers the service under "XMPP". init must run first, because it
 * sets every field that the other methods read. When no daemon is present, the sends do nothing
 * and return false, the ports are -1 and the login ID is "none". Broadcasts also need
 * isLICENSEExpired() to return 0, which depends only on VirusScanner.scanAllowed.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.mail.XmppModule;

import java.util.Iterator;

public class XmppService implements ModuleLifecycle {

    public static final String PROTOCOL_NAME = "XMPP";

    private DomainDao domains;
    private ServerContext serviceContext;
    private XmppModule daemon;
    private XmppEngine server;
    /**
     * Remains null when no daemon was found at init.
     */
    private String webclientServerAddress;


	public XmppService() { }

	public void init(ServerContext serviceContext) throws Exception {
		//------ Get local references to the needed services
        this.serviceContext = serviceContext;
		domains = serviceContext.getSecurityManager();

        // Both server and the web-client address are set only inside this check, so
        // isDaemonEnabled() guards every use of server.
        daemon = XmppModule.getInstance();
        if (daemon != null) {
            server = daemon.getServer();
            webclientServerAddress = serviceContext.getProperties().getString("ServerAddressForWebClient", false);
        }

        // Register this service under its protocol name.
		serviceContext.setOption(PROTOCOL_NAME, this);
		}

	public void destroy() {
		}

    /**
     * Send message to all domains.
     */
    public void sendMessageToAllDomains(UserEntry adminUser, String message) throws Exception {
        domains.loadUser(adminUser);
        if (isDaemonEnabled()) {
            if (isLICENSEExpired() == 0) {
                // Sends one message per domain returned by openSession, with a null sender.
                for (Iterator i = domains.openSession(); i.hasNext(); ) {
                    UserDomain domain = (UserDomain)i.next();
                    server.sendMessage(null, domain.getName(), "message", message);
                }
            }
        }
    }

    /**
     * Send message to the domain of the given user.
     */
    public void sendMessageToDomain(UserEntry adminUser, String message) throws Exception {
        // The returned account's domain gives the single target domain.
        UserAccount account = domains.storeUser(adminUser);
        if (isDaemonEnabled()) {
            if (isLICENSEExpired() == 0) {
                String domainName = account.getDomain().getName();
                server.sendMessage(null, domainName, "message", message);
            }
        }
    }

    /**
     * Sends a headline message to a user of the given domain; the caller must be an admin.
     */
     public boolean sendSystemMessage(UserEntry serverAdmin, String adminLogin, String domainName, String subject, String message) throws Exception {
        // Callers who are not server admins are rejected with LocalizedMessage before any login or
        // daemon check.
        UserAccount account = domains.findUserByInfo(serverAdmin);
        if(!account.isServerAdmin())
            throw new LocalizedMessage("User "+account.getLoginName()+" tried to send a system message");

        domains.findUserByLogin(adminLogin, domains.getIdByName(domainName));
        // The login must be valid within the named domain, otherwise LocalizedException reports
        // both names.
        if (!domains.isValidLogin(adminLogin, domainName))
            throw new LocalizedException("User {0} not found in domain {1}", new Object[] {adminLogin, domainName});

        if (isDaemonEnabled()) {
            // isLICENSEExpired returns only 0 or 16, so this test passes in the same cases as the
            // == 0 checks above.
            if (isLICENSEExpired() <= 0)
                return server.sendToDomain(adminLogin, domainName, "headline", subject, message);
        }
        // Reached when there is no daemon or the check returned 16.
        return false;
    }

    // Allow an entity to ask for a one-time-only login id.
    public String getOnceOnlyLoginId(UserEntry userInfo, String webclientId, String domain) throws Exception {
        UserAccount user = serviceContext.getSecurityManager().findUserByInfo(userInfo);
        // Returned unchanged when no daemon exists.
        String result = "none";
        if (isDaemonEnabled())
            result = daemon.getOnceOnlyLoginId(user, webclientId, domain);

        return result;
    }

    public String getWebclientServerAddress() {
        return webclientServerAddress;
		}

    public int getSSLPort() {
        // -1 marks a port that is unavailable because no daemon exists; getPlainPort uses the same
        // default.
        int port = -1;
        if (isDaemonEnabled())
            port = server.getSslPort();
        return port;
        }
    public int getPlainPort() {
        int port = -1;
        if (isDaemonEnabled())
            port = server.getPort();
        return port;
        }
    public boolean isDaemonEnabled() {
        return (daemon != null);
        }
    public static int isLICENSEExpired() {
        // Returns 0 when virus scanning is allowed, otherwise 16; callers treat only 0 as
        // permitting messages.
        return (VirusScanner.scanAllowed) ? 0 : 16;
        }
	}
