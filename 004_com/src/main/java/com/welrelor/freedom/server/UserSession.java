/*
 * Groups one user's connections by resource name and tracks an active connection that receives
 * messages sent to the user without a resource. addConnection replaces and closes any connection
 * already holding that resource, then makes the new one active if its priority ties or beats the
 * current one. removeConnection drops a connection, chooses the highest-priority remaining one as
 * active and routes an unavailable presence through the RosterDispatcher. When no connections
 * remain, the session is removed from the component's contacts registry instead. Connections need
 * a user key before being added or removed, because the resource is read from it.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;

import java.util.Hashtable;
import java.util.Iterator;

public class UserSession {

    String username;

    String nickname;

    String domain;

    RosterDispatcher messenger;

    /**
     * Maps resource name to Connection2; a Hashtable, so each put or remove locks the table.
     */
    Hashtable connections = new Hashtable();

    /**
     * Null before the first connection is added and again after the last one is removed.
     */
    Connection2 activeConnection;

    private static String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    public UserSession(String username, String domain) {
        this.messenger = new RosterDispatcher(username, domain);
        this.username = username;
        this.domain = domain;
        // The nickname starts out equal to the username.
        this.nickname = username;
    }

    public String getUsername() {
        return this.username;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String string) {
        this.nickname = string;
    }

    public RosterDispatcher getMessenger() {
        return this.messenger;
    }

    public Iterator iterateConnections() {
        return this.connections.values().iterator();
    }

    /**
     * On a tie the given connection wins: with priorities 5 and 5, the caller becomes active.
     * activeConnection must be non-null here.
     */
    public void updatePrimary(Connection2 connection) {
        if (this.activeConnection.getPriority() <= connection.getPriority()) {
            this.activeConnection = connection;
        }
    }

    public void addConnection(Connection2 connection) {
        // put returns the previous holder of the resource, so with two logins on the same resource
        // only the newer connection stays.
        Connection2 oldConnection = (Connection2)this.connections.put(connection.getUserKey().getResource(), connection);
        if (oldConnection != null) {
            try {
                oldConnection.close2();
            }
            catch (Throwable t) {
                // Errors from closing the replaced connection are logged at level 15 and do not
                // stop the add.
                AbstractLogger.getInstance().logException(15, t);
            }
        }
        // The first connection becomes active without any priority comparison.
        if (this.activeConnection == null) {
            this.activeConnection = connection;
            if (Connection2.debugFlag == 0) {
                return;
            }
        }
        if (this.activeConnection.getPriority() <= connection.getPriority()) {
            this.activeConnection = connection;
        }
    }

    /**
     * Clears activeConnection and rebuilds it from the remaining connections. Only a strictly
     * higher priority replaces the current pick, so with priorities 1, 3 and 3 left, whichever 3
     * the Hashtable yields first wins.
     */
    public void removeConnection(Connection2 connection) {
        this.connections.remove(connection.getUserKey().getResource());
        this.activeConnection = null;
        // With no connections left, the session leaves the contacts registry and no presence is
        // routed.
        if (this.connections.size() == 0) {
            XmppComponent.getInstance().contacts.removeSession(this);
            if (Connection2.debugFlag == 0) {
                return;
            }
        }
        Iterator iterator = this.connections.values().iterator();
        if (iterator.hasNext()) {
            this.activeConnection = (Connection2)iterator.next();
            do {
                if (!iterator.hasNext()) break;
                Connection2 candidate = (Connection2)iterator.next();
                if (candidate.getPriority() > this.activeConnection.getPriority()) {
                    this.activeConnection = candidate;
                }
            } while (Connection2.debugFlag == 0);
        }
        if (this.activeConnection == null) {
            XmppComponent.getInstance().contacts.removeSession(this);
            if (Connection2.debugFlag == 0) return;
        }
        // The presence is tied to the newly chosen active connection before it is routed to the
        // user's contacts.
        XmlElement unavailable = new XmlElement(strings[2]);
        unavailable.setDocument(this.activeConnection);
        unavailable.setAttribute(strings[0], strings[1]);
        try {
            this.getMessenger().routeByContact(unavailable);
        }
        catch (ServiceException e) {
            AbstractLogger.getInstance().logException(16, e);
        }
    }

    /**
     * Equivalent to getConnection(null), so it returns the active connection.
     */
    public Connection2 getDefaultConnection() {
        return this.getConnection((String)null);
    }

    /**
     * A null or empty resource gives the active connection. Any other value looks up that exact
     * resource and gives null when no connection holds it.
     */
    public Connection2 getConnection(String string) {
        Connection2 connection;
        if (string == null) {
            connection = this.activeConnection;
        } else if (string.length() == 0) {
            connection = this.activeConnection;
            if (Connection2.debugFlag != 0) {
                connection = (Connection2)this.connections.get(string);
            }
        } else {
            connection = (Connection2)this.connections.get(string);
        }
        if (connection == null) {
            return null;
        }
        return connection;
    }

    /**
     * Delivers only through the active connection, which must be non-null.
     */
    public void sendMessage(XmlElement unavailable) {
        this.activeConnection.send(unavailable);
    }

    private static char[] prepare(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the resulting
     * string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 63;
                    break;
                }
                case 1: {
                    key = 93;
                    break;
                }
                case 2: {
                    key = 122;
                    break;
                }
                case 3: {
                    key = 16;
                    break;
                }
                default: {
                    key = 21;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
