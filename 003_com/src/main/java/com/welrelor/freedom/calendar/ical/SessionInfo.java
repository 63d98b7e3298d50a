/*
 * A plain holder for the user key and client host and address that SessionHolder binds to a
 * thread.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.common.UserKey;

/* Session info data object */
public class SessionInfo {
	public UserKey user;
	public String clientHost;
	public String clientAddress;
}
