/*
 * Serializable record of one logged-in web session, refreshed on each request by update.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.RequestUtils;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class HttpSessionInfo
    implements Serializable
{
    public long userid;
    public long domainid;
    public String username;
    public String domainName;
    public String ipAddress;
    public boolean secure;
    public long lastAccess;
    public long loginTime;
    
    public void update(HttpServletRequest request)
    {
        lastAccess = System.currentTimeMillis();
        ipAddress = RequestUtils.getClientAddress(request);
        secure = request.isSecure();
    }
    
    public String getId()
    {
        // Joins user id and login time with an underscore, so user 42 logged in at 1000 gives
        // 42_1000.
        return Long.toString(userid) + '_' + loginTime;
    }
}
