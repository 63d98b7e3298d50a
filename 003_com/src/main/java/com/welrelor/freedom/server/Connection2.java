/*
 * Base for one client connection: it keeps a numbered lifecycle state, binds to a UserSession, and
 * passes outgoing envelopes to an outbox queue that each subclass supplies through createOutbox
 * and drains itself. Construction sets STATE_INITIALIZING and schedules a shared timer task that
 * calls close4. Call setTarget before bindSession, and call bindSession before setPriority,
 * setState(STATE_CLOSED) or close4's notice steps, because all of these go through getUserSession.
 * close4 moves the state back to STATE_READY and then detaches and disconnects in its finally
 * block.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.attributes.RenderedEnvelope;
import com.welrelor.freedom.attributes.Envelope;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.freedom.command.SubscriptionRegistry;
import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class Connection2 {
	public static final int STATE_READY = 1;
	public static final int STATE_INITIALIZING = 2;
	public static final int STATE_ONLINE = 3;
	public static final int STATE_CLOSED = 4;
  public static final int STATE_CLOSING = 5;
	
	private int priority;
	private SessionInfo packetQueue = new SessionInfo();
	private Jid target;
    private String domain;
    int state;
    /**
     * This initializer calls the subclass's createOutbox while Connection2 is still being built,
     * before any subclass field or constructor has run, so implementations cannot rely on their
     * own instance fields.
     */
    protected SyncQueue outbox = createOutbox();
    private UserSession userSession;
    private String resource;
    /**
     * Every connection shares one daemon Timer, so pending idle tasks never keep the JVM alive and
     * all of them fire on a single background thread.
     */
    private static Timer timer = new Timer(true);
    private TimerTask idleTask;
    
	public Connection2() throws Exception {
		// setState runs before idleTask is assigned, which works only because STATE_INITIALIZING
		// is not STATE_CLOSED, the one state that touches idleTask.
		setState(STATE_INITIALIZING);
		// Closes the connection after two minutes unless the state reaches STATE_CLOSED first
		idleTask = new TimerTask() {
			public void run() {
				try {
				  close4();
        } catch (Throwable ignored) {
        }
			}
		};
		timer.schedule(idleTask, 120000L);
	}
    public int getPriority() {
		return priority;
	}
    
	public void setPriority(int priority) {
		this.priority = priority;
		getUserSession().updateActiveSession(this);
	}
    
	public SessionInfo getPacketQueue() {
		return packetQueue;
	}

    public Jid getTarget() {
        return target;
    }
    
    public void setTarget(Jid target) {
        this.target = target;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
	public int getState() {
		return state;
	}
    public String getResource() {
        return resource;
    }
    public void setResource(String resource) {
        this.resource = resource;
    }
    public synchronized void setState(int state) {
		this.state = state;
		// On STATE_CLOSED the idle close is cancelled and presence is reported with true; both
		// need a bound session, so getUserSession throws on an unbound connection.
		if (state == STATE_CLOSED) {
			idleTask.cancel();
			XmppService.getInstance().notifyPresence(getUserSession().getUsername(), getResource(), true);
		}
	}

  /**
   * Example: from STATE_ONLINE the closed-state notice is skipped, the state goes to
   * STATE_CLOSING, disconnect runs, and the state becomes STATE_READY; the finally block then
   * detaches and calls disconnect a second time. From STATE_READY, only the finally block does any
   * work.
   */
  public synchronized void close4() throws IOException {
		try {
	    if (getState() == STATE_CLOSED) {
		    Message2 message = new Message2(strings[2]);
				message.setContext(this);
				message.setAttribute(strings[3], strings[1]);
				try {
					applyAttributes(message);
					message.setPrimary(null);
					getUserSession().getTransport().forwardToContacts(message);
		      XmppService.getInstance().notifyPresence(getUserSession().getUsername(), getResource(), false);
				}
				catch (StatusException ex) {
					AbstractLogger.getInstance().logErrorAt(16, ex);
				}
			}
			if (getState() != STATE_READY) {
			  setState(STATE_CLOSING);
				disconnect();
			}
      setState(STATE_READY);
		}
		finally {
			if (userSession != null) {
				getUserSession().removeSession(this);
	    }
			disconnect();
		}
	}

    protected abstract void disconnect() throws IOException;

    /**
     * Enqueue the packet for sending.
     */
    public void sendPacket(Message2 packet) {
        // Wraps the message with this connection as context and routes it through sendElement,
        // which subclasses may override.
        sendElement(new RenderedEnvelope(this, packet));
    }

	public void sendElement(Envelope envelope) {
        outbox.put(envelope);
    }

    public void bindSession(UserSession user) throws StatusException {
        if (userSession != null)
            throw new RuntimeException(strings[0] + userSession + "");
        userSession = user;
        // addSession files this connection under its target's resource and closes any earlier
        // connection on that resource.
        userSession.addSession(this);
    	try {
    		XmppService.getInstance().rosterStore.addUser(userSession);
	    }
	    catch (StatusException ex) {
	    	// Clearing the field lets the caller retry the bind after the roster store refuses the
	    	// user.
	    	userSession = null;
	    	throw ex; 
	    }
    }

    public abstract String getHost();

    public UserSession getUserSession() {
		if (userSession == null) 
			throw new RuntimeException(strings[4]);
		return userSession;
    }

    private Vector attributes;

    public void addAttribute(String name, String value) {
    	if (attributes == null)
    		attributes = new Vector();
    	attributes.add(new Attribute2(name, value));
    }

    /**
     * Passes each stored name and value pair, in insertion order, together with the message to
     * SubscriptionRegistry.unsubscribe; does nothing when no pair was added.
     */
    public void applyAttributes(Message2 attributed) {
    	if (attributes != null) {
    		for (Enumeration e = attributes.elements(); e.hasMoreElements(); ) {
    			Attribute2 attribute = (Attribute2) e.nextElement();
    			SubscriptionRegistry.getInstance().unsubscribe(attribute.name, attribute.value, attributed);
    		}
    	}
    }

    protected abstract SyncQueue createOutbox ();

    private class Attribute2 {
        String name;
        String value;

        Attribute2(String name2, String value2) {
            name = name2;
            value = value2;
        }
    }

    public static int flag;
    private static String[] strings = new String[] {
        decodeString(decodeChars("")), 
        decodeString(decodeChars("")), 
        decodeString(decodeChars("")), 
        decodeString(decodeChars("")), 
        decodeString(decodeChars(""))
    };
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x55);
        return chars;
    }
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] chars1 = chars;
        for (int i = 0; length > i; i++) {
            char[] chars2 = chars1;
            int index = i;
            chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 13 : i % 5 == 1 ? 59 : i % 5 == 2 ? 75 : i % 5 == 3 ? 26 : 85));
        }
        return new String(chars1).intern();
    }
}
