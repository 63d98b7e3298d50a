package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.user.UserAccount;

/**
 * The NotificationSource interface defines the callback method used by 
 * listeners to get the notification content.
 *
 */
public interface NotificationSource
{
	/**
	 * Content is looked up per account and per long id, so one source can serve many
	 * notifications.
	 */
	public NotificationInfo getNotificationInfo(UserAccount story, long id) 
		throws Exception;
}
