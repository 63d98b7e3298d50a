/*
 * Indexes live UserSession objects by domain and then by username in nested Hashtables, creating a
 * domain's inner table on its first addSession. Lookups return null when either level is missing,
 * and getSession and requireSession turn that into a 404 ServiceException. addSession checks the
 * host's user limit across all domains before storing. getOrCreateSession builds a session for a
 * known username without storing it, so later lookups find it only after addSession.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.EmptyIterator;
import com.welrelor.util.EnumerationIterator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class SessionRegistry {

    private Hashtable sessionsByDomain = new Hashtable();

    /**
     * Uses the Jid's node and domain; the resource plays no part in the lookup.
     */
    public UserSession findSession(Jid user) {
        return this.lookupSession(user.getNode(), user.getDomain());
    }

    public UserSession lookupSession(String node, String domain) {
        Hashtable sessions = (Hashtable)this.sessionsByDomain.get(domain);
        if (sessions != null) {
            return (UserSession)sessions.get(node);
        }
        return null;
    }

    public UserSession getSession(String node, String domain) 
    throws ServiceException 
    {
    	UserSession session = this.lookupSession(node, domain);
        if (session == null) {
            throw new ServiceException(404, node + '@' + domain);
        }
        return session;
    }

    /**
     * The 404 message carries only the node, while getSession uses node@domain.
     */
    public UserSession requireSession(Jid user) throws ServiceException {
        UserSession session = this.findSession(user);
        if (session == null) {
            throw new ServiceException(404, user.getNode());
        }
        return session;
    }

    public boolean hasSession(String node, String domain) {
        return this.lookupSession(node, domain) != null;
    }

    /**
     * A newly built session is not stored here, so two calls before addSession return two
     * different objects.
     */
    public UserSession getOrCreateSession(String node, String domain) 
    throws Exception 
    {
        UserSession session = this.lookupSession(node, domain);
        if (session == null) {
            if (XmppComponent.getInstance().host.isExistingUsername(node, domain)) {
                session = new UserSession(node, domain);
                if (Connection2.debugFlag == 0) {
                    return session;
                }
            }
            throw new ServiceException(404, node + '@' + domain);
        }
        return session;
    }

    /**
     * Removes by username within the session's domain. The inner table stays even when empty, so
     * iterateDomains still lists that domain.
     */
    public void removeSession(UserSession session) {
        String domain = session.getDomain();
        Hashtable sessions = (Hashtable)this.sessionsByDomain.get(domain);
        if (sessions != null) {
            sessions.remove(session.getUsername());
        }
    }

    /**
     * With maxUsers 2000 and 2000 sessions stored, adding one more gives 2001 > 2000 and the host
     * is notified, which can throw and refuse the add; -1 turns the check off. The count adds one
     * even when the username is already present and would only be replaced.
     */
    public void addSession(UserSession session) 
    throws ServiceException 
    {
        final int maxUsers = XmppComponent.getInstance().getHost().getMaxUsers();
        if (maxUsers != -1) {
            int count = 0;
            Enumeration enumeration = this.sessionsByDomain.elements();
            while (enumeration.hasMoreElements()) {
                count += ((Hashtable)enumeration.nextElement()).size();
                if (Connection2.debugFlag != 0) break;
            }
            if (count + 1 > maxUsers) {
                XmppComponent.getInstance().getHost().notifyMaxUsersExceeded();
            }
        }
        String domain = session.getDomain();
        Hashtable hashTable = (Hashtable)this.sessionsByDomain.get(domain);
        if (hashTable == null) {
            hashTable = new Hashtable();
            this.sessionsByDomain.put(domain, hashTable);
        }
        // A session already stored under this username in the domain is replaced.
        hashTable.put(session.getUsername(), session);
    }

    /**
     * Returns the shared EmptyIterator for an unknown domain; otherwise it wraps an enumeration
     * over that domain's sessions.
     */
    public Iterator iterateSessions(String domain) {
        Hashtable sessions = (Hashtable)this.sessionsByDomain.get(domain);
        if (sessions == null) {
            return EmptyIterator.getInstance();
        }
        Enumeration enumeration = sessions.elements();
        return new EnumerationIterator(enumeration);
    }

    /**
     * Iterates the outer table's key set, including domains whose sessions have all been removed.
     */
    public Iterator iterateDomains() {
        return this.sessionsByDomain.keySet().iterator();
    }

}
