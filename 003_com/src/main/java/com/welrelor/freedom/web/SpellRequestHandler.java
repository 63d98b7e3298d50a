/*
 * Declares a contract for handlers that report a numeric level and process a request for a
 * community, given its manager, entry points, the HTTP request and an expiry time.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;

import javax.servlet.http.HttpServletRequest;

public interface SpellRequestHandler
{
    /**
     * Returns the level of this handler.
     */
    public int getLevel ();

    /**
     * Processes a request.
     */
    public void execute(
            CommunityManager communityManager,
            Community community, String[] entryPoints,
            HttpServletRequest request, long timeToExpiry) throws Exception;
}
