package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.policy.RosterService;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Iterator;

/**
 * Gives access to the daemon server.
 */
public class DaemonService
    implements ServiceLifecycle {

    private static String[] encodedStrings = new String[7];

    static {
        encodedStrings[0] = fromXorChars(toXorChars(""));
        encodedStrings[1] = fromXorChars(toXorChars(""));
        encodedStrings[2] = fromXorChars(toXorChars(""));
        encodedStrings[3] = fromXorChars(toXorChars(""));
        encodedStrings[4] = fromXorChars(toXorChars(""));
        encodedStrings[5] = fromXorChars(toXorChars(""));
        encodedStrings[6] = fromXorChars(toXorChars(""));
    }

    // This service name value is used when registering with the server.
    public static final String serviceName = fromXorChars(toXorChars(""));

    // Server address read from the configuration store.
    private String serverAddress;

    private AccountService sessionManager;
    private RosterService daemonManager;
    private ServerContext context;
    private XmppComponent daemonServer;

    public DaemonService() {
    }

    // Returns the name under which this service is registered.
    public String getServiceName() {
        return serviceName;
    }

    // Initializes the service from the server context.
    public void init(ServerContext context)
        throws Exception {

        this.context = context;
        sessionManager = context.getServerConfig();

        daemonManager = RosterService.getInstance();
        if (daemonManager != null) {
            daemonServer = daemonManager.getServer();
            serverAddress = context.getConfigStore().getString(encodedStrings[6], false);
        }
        // register this service under its name
        context.setAttribute(serviceName, this);
    }

    public void destroy() {
    }

    // Returns 0 while the license is valid, 16 otherwise.
    public static int isLICENSEExpired() {
        return (AntispamService.licensed?0:16);
    }

    // Return true if the daemon is enabled.
    public boolean isDaemonEnabled() {
        return (daemonManager != null);
    }

    /*
     * Returns the unencrypted (plain text) port of the daemon server.
     *
     * @return port for the unencrypted data, or -1 if the daemon is not enabled.
     */
    public int getPlainPort() {
        if (!isDaemonEnabled())
            return -1;
        return daemonServer.getStatus();
    }

    /*
     * Returns the SSL encrypted port of the daemon server.
     *
     * @return port for the SSL encrypted data, or -1 if the daemon is not enabled.
     */
    public int getSSLPort() {
        if (!isDaemonEnabled())
            return -1;
        return daemonServer.getSecondaryStatus();
    }

    /*
     * Returns the server address read from the configuration store.
     *
     * @return server address as a string
     */
    public String getWebclientServerAddress() {
        return serverAddress;
    }

    /*
     * @param user is the user for the account having their LoginID generated
     * @param host
     * @param domain is the secondary domain
     * @param password is the encrypted password, decrypted before use
     * @return the newly generated LoginID
     */
    public String encodeLoginId(UserKey user, String host, String domain, String password)
        throws Exception {

        UserAccount account = context.getServerConfig().findByKey(user);
        password = context.decrypt(password);
        if (isDaemonEnabled()) {
            return daemonManager.encodeLoginId(account, host, domain, password);
        }
        return encodedStrings[5];
    }

    /**
     * Sends the message to the username and domain specified. Only a
     * system administrator may send it.
     *
     * @param user is the current user
     * @param domain is the domain name of the receiver
     * @param username is the user to receive the message
     * @param subjectText is the subject of the message
     * @param messageText is the text to be sent
     * @return true if the message was sent to the specified daemon
     */
    public boolean sendSystemMessage(UserKey user, String domain, String username, String subjectText, String messageText)
        throws Exception {

        UserAccount account = sessionManager.findByKey(user);

        if (!account.isSystemAdmin())
            throw new FreedomSecurityException(encodedStrings[3] + account.getDisplayName() + encodedStrings[4]);

        long ndomain = sessionManager.getCountByName(username);
        sessionManager.isValidPair(domain, String.valueOf(ndomain));
        if (!sessionManager.isValidPair(domain, username))
            throw new FreedomException(encodedStrings[1], new Object[] {domain, username});

        if (isDaemonEnabled() && (isLICENSEExpired() <= 0))
            return daemonServer.sendMessage(domain, username, encodedStrings[2], subjectText, messageText);
        return false;
    }

    public void sendMessageToDomain(UserKey user, String message)
        throws Exception {

        UserAccount account = sessionManager.loadByKey(user);
        if (isDaemonEnabled() && (isLICENSEExpired() <= 0)) {
            String key = account.getDomain().getName4();
            daemonServer.sendMessageTo(null, key, encodedStrings[0], message);
        }
    }

    public void sendMessageToAllDomains(UserKey user, String message)
        throws Exception {

        boolean singleIteration = ConfigFlags.singleIteration;
        sessionManager.fetchByKey(user);

        if (isDaemonEnabled() && (isLICENSEExpired() <= 0)) {
            Iterator iterator = sessionManager.getRoot();
            do {
                if (!iterator.hasNext())
                    break;
                UserDomain ndomain = (UserDomain)iterator.next();
                daemonServer.sendMessageTo(null, null, encodedStrings[0], message);
            } while (!singleIteration);
        }
    }

    private static char[] toXorChars(String s) {
        char[] characters = s.toCharArray();
        int len = characters.length;
        if (len < 2) {
            characters[0] ^= 26;
        }
        return characters;
    }

    private static String fromXorChars(char[] characters) {
        int len = characters.length;
        for (int i = 0; len > i; i++) {
            int key = 26;
            switch (i % 5) {
                case  0 : key = 28;
                          break;
                case  1 : key = 27;
                          break;
                case  2 : key = 47;
                          break;
                case  3 : key = 118;
                          break;
            }
            characters[i] = (char)(characters[i] ^ key);
        }
        return (new String(characters)).intern();
    }
}
