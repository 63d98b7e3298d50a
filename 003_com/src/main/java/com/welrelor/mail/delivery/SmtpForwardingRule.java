package com.welrelor.mail.delivery;

/**
 * A rule that sends the mail of an account through a given smart host, signing in there
 * with the account's credentials, over a plain, SSL or STARTTLS connection.
 */
public class SmtpForwardingRule {

    /** How the connection to the smart host is secured. */
    public enum SecurityMode {
        none, ssl, startls
    }

    private final String smartHost;

    private final int port;

    private final String username;

    private final String password;

    private final SecurityMode securityMode;

    public SmtpForwardingRule(String smartHost, int port, String username, String password, SecurityMode securityMode) {
        this.smartHost = smartHost;
        this.port = port;
        this.username = username;
        this.password = password;
        this.securityMode = securityMode;
    }

    public String getSmartHost() {
        return smartHost;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }
}
