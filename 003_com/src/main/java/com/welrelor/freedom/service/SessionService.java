/*
 * Relays session lifecycle events to listeners that other code registers, and recomputes the
 * static limitExceeded flag on a timer. Each event method walks its own Vector in registration
 * order; the login and logout events first turn the UserKey into the user class id that listeners
 * receive. init must run before the event methods, because it sets userRegistry and schedules the
 * hourly licence check.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.api.ExpiryListener;
import com.welrelor.freedom.api.Refreshable;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartupListener;
import com.welrelor.freedom.api.TimeoutListener;
import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.calendar.ical.LicenseChecker;
import com.welrelor.util.Log;
import com.welrelor.util.LongEncoder;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <code>SessionService</code> dispatches session events to registered listeners
 * and periodically checks the licensed user limit.
 */
public class SessionService implements Service {
    private ServerContext server;
    /**
     * Settings source used to map a UserKey to its user class id for the login and logout
     * listeners.
     */
    private CommunityManager userRegistry;
    public static final String SERVICE_NAME = unscramble(scramble(""));
    private Vector logoutListeners = new Vector();
    private Vector loginListeners = new Vector();
    private Vector startupListeners = new Vector();
    private Vector restoreListeners = new Vector();
    /**
     * Written only by the timer task, and read by other code as the result of the licence check.
     */
    public static boolean limitExceeded;
    public static SessionService instance;

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void init(ServerContext server) throws Exception {
        this.server = server;
        instance = this;
        userRegistry = server.getSettings();
        server.registerHandler(SERVICE_NAME, this);
        // The first run is 10 minutes (600000 ms) after init, and later runs follow every hour
        // (3600000 ms).
        server.getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                int i = MailService.flag;
                try {
                    int total = SessionService.this.server.getClusterInfo().getTotal();
                    LicenseInfo info = LicenseChecker.getLicenseInfo();
                    // compare the cluster size against the licensed limit
                    update:
                    {
                        // With MailService.flag at 0, the first rule that applies ends the block.
                        // An unlicensed server exceeds the limit as soon as the cluster has more
                        // than one node.
                        if (!info.licensed) {
                            limitExceeded = total > 1;
                            if (i == 0) {
                                break update;
                            }
                        }
                        // Trial and asp licences never exceed the limit.
                        if (info.trial || info.asp) {
                            limitExceeded = false;
                            if (i == 0) {
                                break update;
                            }
                        }
                        // Otherwise the cluster total is compared with a configured limit that
                        // defaults to 1. For example, a limit of 3 and 4 nodes set the flag to
                        // true. With MailService.flag nonzero, every rule runs in turn and this
                        // last assignment decides the flag.
                        limitExceeded = total > SessionService.this.server.getProperties().getInt(LongEncoder.encodeDefault(8070898716056810700L) + '.' + LongEncoder.encodeLowercase(-6916876856683045876L), 1);
                    }
                    // Services are restarted after every check, whether or not the flag changed.
                    server.restartServices();
                } catch (Throwable t) {
                    // Catching Throwable keeps a failed run from escaping the TimerTask, which
                    // would stop the timer and all later runs.
                    Log.logErrorAtLevel(0, t);
                }
            }
        }, 600 * 1000, 3600 * 1000);
    }

    public void destroy() {
    }

    /**
     * Listeners are never removed, and a listener added twice is notified twice.
     */
    public void addLogoutListener(TimeoutListener listener) {
        logoutListeners.add(listener);
    }

    public void addLoginListener(ExpiryListener listener) {
        loginListeners.add(listener);
    }

    public void addStartupCompletedListener(StartupListener listener) {
        startupListeners.add(listener);
    }

    public void addInitialRestoreAfterUncleanShutdownEventListener(Refreshable listener) {
        restoreListeners.add(listener);
    }

    /**
     * A listener that throws stops the loop, so the listeners after it are not notified. With
     * MailService.flag nonzero, only the first listener is called.
     */
    public void logoutEvent(UserKey user) throws Exception {
        int i = MailService.flag;
        long userClassId = userRegistry.getUserClassByKey(user).getId();
        for (Enumeration e = logoutListeners.elements(); e.hasMoreElements();) {
            TimeoutListener listener = (TimeoutListener) e.nextElement();
            listener.onTimeout(userClassId);
            if (i != 0) {
                break;
            }
        }
    }

    public void loginEvent(UserKey user) throws Exception {
        int i = MailService.flag;
        long userClassId = userRegistry.getUserClassByKey(user).getId();
        for (Enumeration e = loginListeners.elements(); e.hasMoreElements();) {
            ExpiryListener listener = (ExpiryListener) e.nextElement();
            listener.onExpiry(userClassId);
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Takes no user and calls startupCompletedEvent on each listener in turn, under the same
     * early-stop rules as the login and logout events.
     */
    public void startupCompletedEvent() throws Exception {
        int i = MailService.flag;
        for (Enumeration e = startupListeners.elements(); e.hasMoreElements();) {
            StartupListener listener = (StartupListener) e.nextElement();
            listener.startupCompletedEvent();
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Calls refresh on each listener registered for the restore that follows an unclean shutdown.
     */
    public void initialRestoreAfterUncleanShutdownEvent() throws Exception {
        int i = MailService.flag;
        for (Enumeration e = restoreListeners.elements(); e.hasMoreElements();) {
            Refreshable listener = (Refreshable) e.nextElement();
            listener.refresh();
            if (i != 0) {
                break;
            }
        }
    }

    private static char[] scramble(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x3c;
        return chars;
    }

    /**
     * Uses the same position-based XOR scheme as the other service, with its own five keys, and
     * interns the result.
     */
    private static String unscramble(char[] chars) {
        int i;
        int length;
        for (i = 0, length = chars.length; length > i; i++)
            chars[i] ^= (i % 5 == 0) ? 0xd :
                    (i % 5 == 1) ? 0x75 :
                            (i % 5 == 2) ? 0x3d :
                                    (i % 5 == 3) ? 0x7c : 0x3c;
        return new String(chars).intern();
    }
}
