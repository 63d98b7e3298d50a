/*
 * Base life cycle for one client connection: a new connection starts in state 2 with a shared
 * timer that closes it unless setState(4) cancels the task first. Reaching state 4 marks the
 * user's resource available. close2 reverses this by routing an unavailable presence, marking the
 * resource unavailable, moving through state 5 to state 1 and detaching from the bound
 * UserSession. Subclasses supply the outbound queue, the remote address and how the channel
 * closes. bindUser must come before setState(4), setPriority or a close from state 4, since each
 * of these calls getUser.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.handler.PageRegistry;
import com.welrelor.freedom.packet.Documented;
import com.welrelor.freedom.packet.RenderedElement;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class Connection2 {

    private static String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")) };

    /**
     * A single daemon Timer serves the activation timeouts of all connections and does not keep
     * the JVM running.
     */
    private static final Timer timer = new Timer(true);

    /**
     * Set during Connection2's own construction, so createQueue runs before any subclass field
     * initializer or constructor body.
     */
    protected BlockingObjectQueue queue = this.createQueue();

    private String resource;

    /**
     * Created on the first addExtraField call; null means no fields were recorded.
     */
    private Vector extraFields;

    /**
     * Holds one of the STATE_ values; package-private, so same-package code reads it directly
     * without the lock.
     */
    int state;

    private ServerSettings attributes = new ServerSettings();

    private TimerTask timeoutTask;

    private UserSession user;

    public static final int STATE_CLOSED = 1;

    public static final int STATE_ACTIVE = 4;

    private Jid userKey;

    /**
     * UserSession compares this value to choose the active connection, and on a tie the connection
     * being added or updated wins.
     */
    private int priority;

    private String userName;

    public static final int STATE_SUSPENDED = 3;

    public static final int STATE_CLOSING = 5;

    public static final int STATE_CONNECTED = 2;

    public static int debugFlag;

    public Connection2() 
	throws Exception 
	{
		this.setState(2);
		// Closes the connection unless it becomes active within two minutes.
		this.timeoutTask = new TimerTask() {
			public void run() {
				try {
					close2();
				} catch (Throwable e) {
				}
			}
		};
		timer.schedule(this.timeoutTask, 120000L);
	}

    public int getPriority() {
        return this.priority;
    }

    /**
     * Needs a bound user because getUser throws otherwise; the user then makes this connection
     * active if its new priority ties or beats the current one.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        this.getUser().updatePrimary(this);
    }

    protected abstract BlockingObjectQueue createQueue();

    public ServerSettings getAttributes() {
        return this.attributes;
    }

    public Jid getUserKey() {
        return this.userKey;
    }

    public void setUserKey(Jid user) {
        this.userKey = user;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public abstract String getRemoteAddress();

    public int getState() {
        return this.state;
    }

    public String getResource() {
        return this.resource;
    }

    public void setResource(String string) {
        this.resource = string;
    }

    /**
     * Entering state 4 cancels the activation timeout and reports the user's resource as
     * available. Any other state is only stored.
     */
    public synchronized void setState(int state) {
        this.state = state;
        if (state == 4) {
            this.timeoutTask.cancel();
            XmppComponent.getInstance().setUserPresence(this.getUser().getUsername(), this.getResource(), true);
        }
    }

    /**
     * From state 4, builds an unavailable presence that carries any extra fields, routes it to the
     * user's contacts and marks the resource unavailable; a ServiceException there is logged and
     * closing goes on. Any state other than 1 passes through 5 before closeChannel. The finally
     * block detaches from the user and calls closeChannel again even if an earlier step threw, so
     * closeChannel runs twice when the state was not 1.
     */
    public synchronized void close2() 
    throws IOException 
    {
        try {
            if (this.getState() == 4) {
                XmlElement unavailable = new XmlElement(strings[2]);
                unavailable.setDocument(this);
                unavailable.setAttribute(strings[3], strings[4]);
                try {
                    this.appendExtraFields(unavailable);
                    unavailable.setPrimaryAttr(null);
                    this.getUser().getMessenger().routeByContact(unavailable);
                    XmppComponent.getInstance().setUserPresence(this.getUser().getUsername(), this.getResource(), false);
                }
                catch (ServiceException e) {
                    AbstractLogger.getInstance().logException(16, e);
                }
            }
            if (this.getState() != 1) {
                this.setState(5);
                this.closeChannel();
            }
            this.setState(1);
        } finally {
        	// Reads the field rather than calling getUser, which would throw for a connection that
        	// was never bound.
        	if (this.user != null) {
                this.getUser().removeConnection(this);
            }
            this.closeChannel();
        }
    }

    protected abstract void closeChannel() 
    throws IOException;

    /**
     * Wraps the element in a RenderedElement tied to this connection and passes it to
     * writeMessage, which subclasses override to choose how it is written.
     */
    public void send(XmlElement message) {
        this.writeMessage(new RenderedElement(this, message));
    }

    public void writeMessage(Documented message) {
        this.queue.put(message);
    }

    /**
     * A connection binds to at most one user, and a second call throws. The connection is added to
     * the user before the session is registered with contacts. If that registration fails, the
     * field is cleared and the exception is rethrown.
     */
    public void bindUser(UserSession user) 
    throws ServiceException 
    {
        if (this.user != null) {
            throw new RuntimeException(strings[0] + this.user + "");
        }
        this.user = user;
        this.user.addConnection(this);
        try {
            XmppComponent.getInstance().contacts.addSession(this.user);
        } catch (ServiceException e) {
            this.user = null;
            throw e;
        }
    }

    public UserSession getUser() {
        if (this.user == null) {
            throw new RuntimeException(strings[1]);
        }
        return this.user;
    }

    /**
     * Records a section/object pair that appendExtraFields later removes from the PageRegistry.
     */
    public void addExtraField(String section, String object) {
        if (this.extraFields == null) {
            this.extraFields = new Vector();
        }
        this.extraFields.add(new ExtraField(section, object));
    }

    /**
     * close2 calls this with the unavailable presence, and PageRegistry is asked to delete each
     * recorded pair with that presence passed along. Nothing happens when no pairs were recorded.
     */
    public void appendExtraFields(XmlElement unavailable) {
        int flag = debugFlag;
        if (this.extraFields != null) {
            Enumeration elements = this.extraFields.elements();
            do {
                if (!elements.hasMoreElements()) break;
                ExtraField extra = (ExtraField) elements.nextElement();
                PageRegistry.getInstance().deletePage(extra.section, extra.object, unavailable);
            } while (flag == 0);
        }
    }

    private static char[] prepare(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    // Decodes the obfuscated string constants.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 48;
                    break;
                }
                case 1: {
                    key = 10;
                    break;
                }
                case 2: {
                    key = 46;
                    break;
                }
                case 3: {
                    key = 10;
                    break;
                }
                default: {
                    key = 13;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Holds one section/object pair for appendExtraFields.
     */
    private class ExtraField {
        String object;
        String section;

        ExtraField(String section, String object) {
            this.section = section;
            this.object = object;
        }
    }
}
