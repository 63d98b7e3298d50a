package com.welrelor.freedom.server;

import com.welrelor.util.EmptyIterator;
import com.welrelor.util.EnumerationIterator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Registry of user sessions, grouped by domain.
 */
public class UserRegistry {
    private Hashtable usersByDomain = new Hashtable();// domain -> (node -> UserSession)

    /**
	 * Returns the user owning the specific jid, null if none.
	 */
	public UserSession getUser(Jid jid) {
		return findUser(jid.getNode(), jid.getDomain());
	}
	
    /**
     * Returns the user owning the specific node, null if none.
     */
    public UserSession findUser(String node, String domain) {
        Hashtable users = (Hashtable) usersByDomain.get(domain);
        if (users != null) {
        	return (UserSession) users.get(node);
        }
        return null;
    }
    
    /**
     * Returns the user owning the specific node, throws exception if not found.
     */
    public UserSession requireUser(String node, String domain) throws StatusException {
      UserSession session = findUser(node, domain);
      if (session != null) {
        return session;
      }
      throw new StatusException(404, node + '@' + domain);
    }

    /**
     * Returns the user owning the specific jid, throws exception if not found.
     */
    public UserSession requireUser(Jid jid) throws StatusException {
      UserSession session = getUser(jid);
      if (session != null) {
        return session;
      }
      throw new StatusException(404, jid.getNode());
    }
    
    /**
     * Checks if node is a valid user in the specified domain.
     */
    public boolean hasUser(String node, String domain) {
        UserSession user = findUser(node, domain);
        return (user != null);
    }

    /**
     * Returns the user session for the specified node, creating one if the user exists.
     */
    public UserSession getOrCreateUser(String node, String domain) throws Exception {
        UserSession user = findUser(node, domain);
        if (user == null) {
			UserProvider users = XmppService.getInstance().connection;
			if (users.isExistingUsername(node, domain)) {
				user = new UserSession(node, domain);
	            return user;
	        }
	        throw new StatusException(404, node + '@' + domain);
        }
        return user;
    }

	/**
	 * Remove the user session from the registry.
	 */
    public void removeUser(UserSession user) {
        String domain = user.getDomain();
        Hashtable users = (Hashtable) usersByDomain.get(domain);
        if (users != null) {
        	users.remove(user.getUsername());
        }
    }

    /**
     * Add a new user to the registry.
     */
    public void addUser(UserSession user2) throws StatusException {
	    int maxUsers = XmppService.getInstance().getConnection().getMaxUsers();
	    if (maxUsers != -1) {
	    	int c = 0;
        for (Enumeration en = usersByDomain.elements(); en.hasMoreElements(); ) {
          Hashtable users = (Hashtable) en.nextElement();
	        c += users.size();
        }
	    	if (c + 1 > maxUsers) {
			    XmppService.getInstance().getConnection().notifyMaxUsersExceeded();
	      }
	    }
        String domain = user2.getDomain();
        Hashtable users = (Hashtable) usersByDomain.get(domain);
        if (users == null) {
        	users = new Hashtable();
        	usersByDomain.put(domain, users);
        }
        users.put(user2.getUsername(), user2);
	}

	public Iterator getUsersInDomain(String xmppDomain) {
		Hashtable users = (Hashtable) usersByDomain.get(xmppDomain);
		if (users == null) {
			return EmptyIterator.getInstance();
		}
		return new EnumerationIterator(users.elements());
	}

	public Iterator getDomains() {
		return usersByDomain.keySet().iterator();
	}
}
