package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.Transferable;

/**
 * Provides notification information for a user.
 */
public interface NotificationProvider {
    /**
     * Registered through ServerContext.registerListener under a key.
     */
    public Transferable getNotificationInfo(UserAccount user, long restriction) throws Exception;
}
