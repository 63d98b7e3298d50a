/*
 * Holds one logged-in user's session details. update refreshes last access time, client IP and the
 * secure flag from each request, and getId joins user id and login time, so user 42 logged in at
 * 1000 gives "42_1000".
 */
package com.welrelor.freedom.common;

import com.welrelor.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

public class HttpSessionInfo
{
    public long userid;
    public long domainid;//id of user domain
    public String username;
    public String domainName;
    public String ipAddress;
    public boolean secure;
    public long lastAccess, loginTime;

    public void update(HttpServletRequest request) {
	lastAccess = System.currentTimeMillis();
	ipAddress = RequestUtil.getClientIp(request);
	secure = request.isSecure();
    }

    public String getId() {
	return (new StringBuffer()).append(Long.toString(userid)).append('_').append(loginTime).toString();
    }
}
