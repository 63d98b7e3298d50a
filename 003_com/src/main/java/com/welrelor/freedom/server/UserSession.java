/*
 * Per-user state: the user's connections keyed by resource, the active connection, and a
 * PresenceRouter for contact notices. addSession adds a connection and may make it active.
 * removeSession picks the highest-priority remaining connection as active and tells contacts, or
 * drops the user from the roster store when none remain. sendPacket always goes to the active
 * connection.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.attributes.Message2;
import com.welrelor.util.AbstractLogger;

import java.util.Hashtable;
import java.util.Iterator;

public class UserSession {
    String username;
    String resource;
    String domain;
    PresenceRouter transport;
    Hashtable sessions = new Hashtable();
    Connection2 activeSession;
    
    public UserSession(String username, String domain) {
        transport = new PresenceRouter(username, domain);
        this.username = username;
        this.domain = domain;
        resource = username;
    }
    
    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }
    
    public void setResource(String resource) {
        this.resource = resource;
    }
    
    public PresenceRouter getTransport() {
        return transport;
    }

    public Iterator getSessionIterator() {
        return sessions.values().iterator();
    }

    public void updateActiveSession(Connection2 session) {
        // Ties go to the incoming session: with a current priority of 5 and an incoming priority
        // of 5, the incoming one becomes active; activeSession must already be set.
        if (activeSession.getPriority() <= session.getPriority())
    	  activeSession = session;
    }
    
    /**
     * Add to the list of resources, closing any session already bound to the same resource.
     */
    public void addSession(Connection2 session) {
        // Hashtable.put returns any connection already filed under the same resource; that
        // connection is closed, and close failures are logged at level 15.
        Connection2 existing = (Connection2) sessions.put(session.getTarget().getResource(), session);
        if (existing != null) {
        	try {
    			existing.close4();
          	}
          	catch (Throwable e1) {
          		AbstractLogger.getInstance().logErrorAt(15, e1);
        	}
        }
        if ((activeSession == null) || (activeSession.getPriority() <= session.getPriority()))
    	  activeSession = session;
    }
    
    /**
     * Remove from the list of resources
     */
    public void removeSession(Connection2 session) {
    	sessions.remove(session.getTarget().getResource());
   		activeSession = null;
    	if (sessions.size() == 0) {
		    XmppService.getInstance().rosterStore.removeUser(this);
		    return;
        }
        // The strictly-greater test keeps the first connection seen on a tie, and Hashtable order
        // is unspecified, so any one of several equal-priority connections may win.
        for (Iterator i = sessions.values().iterator(); i.hasNext(); ) {
        	Connection2 session2 = (Connection2) i.next();
        	if (activeSession == null) {
        		activeSession = session2;
        	}
        	else if (session2.getPriority() > activeSession.getPriority()) {
        		activeSession = session2;
        	}
        }
        if (activeSession == null) {
		    XmppService.getInstance().rosterStore.removeUser(this);
		    return;
      }
    	Message2 message = new Message2(strings[2]);
			message.setContext(activeSession);
			message.setAttribute(strings[0], strings[1]);
		  try {
			  // Contacts are notified with the new active connection as context, and a failure is
			  // logged rather than thrown.
			  getTransport().forwardToContacts(message);
      }
      catch (StatusException e1) {
      	AbstractLogger.getInstance().logErrorAt(16, e1);
	    }
    }

	public Connection2 getActiveSession() {
		return findSession((String) null);
	}

	public Connection2 findSession(String domain) {
    Connection2 session;
		// A null or empty argument yields the active connection; any other value is looked up as a
		// resource key.
		if ((domain == null) || (domain.length() == 0)) {
  		session = activeSession;
    }
		else {
	    session = (Connection2) sessions.get(domain);
    }
		if (session == null) {
			return null;
    }
		return session;
	}
	
	public void sendPacket(Message2 message) {
		// Requires an active connection, which exists only while at least one connection is bound.
		activeSession.sendPacket(message);
	}

  private static String[] strings = {
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
  };
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 9);
        return chars;
    }
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] chars1 = chars;
        for (int i = 0; length > i; i++) {
            char[] chars2 = chars1;
            int index = i;
            chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 48 : i % 5 == 1 ? 77 : i % 5 == 2 ? 88 : i % 5 == 3 ? 15 : 9));
        }
        return new String(chars1).intern();
    }
}
