/*
 * Keeps the current caller's SessionInfo in a per-thread map under one fixed key. bind stores the
 * user, host and address, current reads them back, and unbind removes them. SessionLogger tags its
 * audit lines and listener events through current, so bind must run on the same thread before the
 * logging.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.ThreadLocalMap;

public class SessionHolder {
	final public static String KEY = decodeString(decodeChars(""));
	
	public static void bind(UserKey user, String hostNameOrAddress, String hostAddress) {
		// Each bind creates a new SessionInfo, so a session object returned by an earlier current
		// call is never changed by a later bind.
		SessionInfo sessionData = new SessionInfo();
		sessionData.user = user;
		sessionData.clientHost = hostNameOrAddress;
		sessionData.clientAddress = hostAddress;
		ThreadLocalMap.putValue(KEY, sessionData);
	}
	public static void unbind() {
		ThreadLocalMap.discard(KEY);
	}
	public static SessionInfo current() {
		return (SessionInfo) ThreadLocalMap.lookup(KEY);
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x28;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x60 :
			((i % 5) == 1 ? 0x72 :
			((i % 5) == 2 ? 0x34 :
			((i % 5) == 3 ? 0x67 : 0x28))));
		}
		return new java.lang.String(data).intern();
	}
}
