/*
 * Collects notification items for a user from every provider in ServiceRegistry into one array
 * whose slot 0 holds a time item with the current server time. init caches the settings directory
 * and the error logger and sets AttachmentService.attachmentPath from a settings value.
 * getNotifications looks up the user by key and passes the user and the since time to each
 * provider in turn.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.NotificationInfoTime;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.ServiceRegistry;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LongEncoder;

import java.util.Date;
import java.util.Iterator;

/**
 * Multiplexes application message notification requests to handlers registered in the server
 * context. Returns one {@link NotificationInfo} item per module. Also includes a
 * {@link NotificationInfoTime time sync} item with the server time.
 */
public class NotificationService implements Service {
    private ServerContext serviceHost;
    private CommunityManager userDirectory;
    private AbstractLogger logger;
    private static String[] strings = { decodeChars(encodeChars("")), //$NON-NLS-1$
        decodeChars(encodeChars("")), //$NON-NLS-1$
        decodeChars(encodeChars("")) }; //$NON-NLS-1$

    public String getServiceName() {
        return strings[0];
    }

    /**
     * Besides registering the service, this sets the static attachment path on AttachmentService,
     * so init must run before attachments are used.
     */
    public void init(ServerContext serviceHost) throws Exception {
        this.serviceHost = serviceHost;
        this.userDirectory = serviceHost.getSettings();
        this.logger = serviceHost.getErrorLogger();
        AttachmentService.attachmentPath = DatabaseManager.getSettings().getStringChecked(
            LongEncoder.decode(8070450536644123124L), false);
        serviceHost.registerHandler(getServiceName(), this);
    }

    public NotificationInfo[] getNotifications(UserKey userKey, long since)
        throws Exception {
        int branchMode = MailService.branchMode;
        UserAccount user = userDirectory.getUserClassByKey(userKey);

        // The level is checked first, so the Date and the message are built only when level 2
        // logging is on.
        if (logger.isLoggable(2)) {
            logger.logMessageAt(2, strings[1] + new Date(since));
        }

        // Sized for one slot per registered provider plus slot 0. Example: three providers give a
        // four-entry array, with providers in slots 1 to 3.
        NotificationInfo[] notifications = new NotificationInfo[1 + ServiceRegistry.size()];
        int response = 1;
        for (Iterator i = ServiceRegistry.iterator(); i.hasNext();) {
            NotificationProvider module = (NotificationProvider) i.next();
            notifications[response++] = (NotificationInfo) module.getNotificationInfo(user, since);
            // With branchMode nonzero, only the first provider is asked, and the later slots stay
            // null.
            if (branchMode != 0) {
                break;
            }
        }

        long serverTime = System.currentTimeMillis();
        // Slot 0 is filled after the providers have run, so the time reflects the end of
        // collection.
        notifications[0] = new NotificationInfoTime(serverTime);

        if (logger.isLoggable(2)) {
            logger.logMessageAt(2, strings[2] + new Date(serverTime));
        }

        return notifications;
    }

    public void destroy() throws Exception {
    }

    /**
     * Returns the string's characters unchanged, except that a single character is XORed with
     * 0x7c.
     */
    private static char[] encodeChars(String string) {
        char[] cs = string.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char)(cs[0] ^ 0x7c);
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so index 5 uses
     * 0x0d, and returns the interned result.
     */
    private static String decodeChars(char[] cs) {
        for (int i = 0, l = cs.length; i < l; i++) {
            switch (i % 5) {
            case 0: cs[i] = (char)(cs[i] ^ 0x0d);
                break;
            case 1: cs[i] = (char)(cs[i] ^ 0x38);
                break;
            case 2: cs[i] = (char)(cs[i] ^ 0x5f);
                break;
            case 3: cs[i] = (char)(cs[i] ^ 0x0b);
                break;
            default: cs[i] = (char)(cs[i] ^ 0x7c);
            }
        }
        return new String(cs).intern();
    }
}
