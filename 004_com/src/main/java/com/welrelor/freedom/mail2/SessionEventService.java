/*
 * Broadcasts session and server life-cycle events to listeners registered per event type: logout,
 * login, startup completed, and restore after unclean shutdown. Login and logout resolve the
 * caller's UserKey to a user id and pass that id to each listener; the two server events take no
 * argument. init stores the ServerContext, publishes the static instance, registers the service
 * and schedules NewMailCheckTask. That task writes the static hasNewMail flag.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ExpiryListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.StartupListener;
import com.welrelor.freedom.cache.TickListener;
import com.welrelor.freedom.cache.Refreshable;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;

import java.util.Enumeration;
import java.util.Vector;

public class SessionEventService implements ServiceLifecycle {

    /**
     * Package-visible so that NewMailCheckTask can read cluster information and configuration
     * through it.
     */
    ServerContext serviceManager;

    /**
     * Set in init from the server config and used to turn a UserKey into a user id for login and
     * logout events.
     */
    private AccountService userStore;

    public static final String serviceName = xorDecode(xorToChars(""));

    /**
     * A Vector keeps additions synchronized, and listeners are called in the order they were
     * added.
     */
    private Vector logoutListeners = new Vector();

    private Vector loginListeners = new Vector();

    private Vector startupCompletedListeners = new Vector();

    private Vector initialRestoreListeners = new Vector();

    /**
     * Recomputed by NewMailCheckTask on each run.
     */
    public static boolean hasNewMail;

    public static SessionEventService instance;

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serviceManager) throws Exception {
        this.serviceManager = serviceManager;
        instance = this;
        userStore = serviceManager.getServerConfig();
        serviceManager.setAttribute(serviceName, this);
        // Initial delay of 1000 ms and a period of 3600000 ms, so the task runs one second after
        // init and then once an hour.
        serviceManager.getTimer().schedule(new NewMailCheckTask(this), 1000, 3600000);
    }

    public void destroy() {
    }

    public void addLogoutListener(TickListener newLogoutListener) {
        logoutListeners.add(newLogoutListener);
    }

    public void addLoginListener(ExpiryListener newLoginListener) {
        loginListeners.add(newLoginListener);
    }

    public void addStartupCompletedListener(StartupListener newStartupCompletedListener) {
        startupCompletedListeners.add(newStartupCompletedListener);
    }

    public void addInitialRestoreAfterUncleanShutdownEventListener(Refreshable newInitialRestoreListener) {
        initialRestoreListeners.add(newInitialRestoreListener);
    }

    /**
     * Each logout listener receives the user id through tick. An exception from one listener ends
     * the loop, so the remaining listeners are not called.
     */
    public void logoutEvent(UserKey context) throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        UserAccount userAccount = userStore.findByKey(context);
        long userid = userAccount.getId();
        Enumeration listeners = logoutListeners.elements();
        while (listeners.hasMoreElements()) {
            TickListener logoutListener = (TickListener) listeners.nextElement();
            logoutListener.tick(userid);
            if (loopB) {
                break;
            }
        }
    }

    /**
     * Login listeners receive the user id through expire. As with logout, a listener that throws
     * stops delivery to the rest.
     */
    public void loginEvent(UserKey context) throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        UserAccount userAccount = userStore.findByKey(context);
        long userid = userAccount.getId();
        Enumeration listeners = loginListeners.elements();
        while (listeners.hasMoreElements()) {
            ExpiryListener loginListener = (ExpiryListener) listeners.nextElement();
            loginListener.expire(userid);
            if (loopB) {
                break;
            }
        }
    }

    /**
     * Calls each startup listener in order; the first exception stops delivery and propagates to
     * the caller.
     */
    public void startupCompletedEvent() throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        Enumeration listeners = startupCompletedListeners.elements();
        while (listeners.hasMoreElements()) {
            StartupListener startupCompletedListener = (StartupListener) listeners.nextElement();
            startupCompletedListener.startupCompletedEvent();
            if (loopB) {
                break;
            }
        }
    }

    /**
     * Calls refresh on each restore listener in order; the first exception stops delivery and
     * propagates to the caller.
     */
    public void initialRestoreAfterUncleanShutdownEvent() throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        Enumeration listeners = initialRestoreListeners.elements();
        while (listeners.hasMoreElements()) {
            Refreshable initialRestoreListener = (Refreshable) listeners.nextElement();
            initialRestoreListener.refresh();
            if (loopB) {
                break;
            }
        }
    }

    /**
     * For a one-character input, that character is XORed with 'Y' here, in addition to the
     * position-based XOR in xorDecode.
     */
    private static char[] xorToChars(String input) {
        char[] inputChars = input.toCharArray();
        if (inputChars.length < 2) {
            inputChars[0] = (char) (inputChars[0] ^ 'Y');
        }
        return inputChars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 and returns the
     * interned string.
     */
    private static String xorDecode(char[] input) {
        int outputInt = input.length;
        char[] outputChars = input;
        for (int i = 0; i < outputInt; i++) {
            char c = outputChars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 'g');
                    break;
                case 1:
                    c = (char) (c ^ '`');
                    break;
                case 2:
                    c = (char) (c ^ '\f');
                    break;
                case 3:
                    c = (char) (c ^ '\006');
                    break;
                default:
                    c = (char) (c ^ 'Y');
                    break;
            }
            outputChars[i] = c;
        }
        return new String(outputChars).intern();
    }

}
