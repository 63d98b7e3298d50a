package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;

/**
 * Provides notification information for a user: the older server's providers give a
 * model.Transferable, the newer server's services (003) a common.NotificationInfo.
 */
public interface NotificationProvider {
    /**
     * Registered through ServerContext.registerListener under a key.
     */
    public Object getNotificationInfo(UserAccount user, long restriction) throws Exception;
}
