package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.UserKey;

/**
 * The UserEventListener interface defines the callbacks used to notify users of 
 * events.
 *
 */
public interface UserEventListener
{
    /**
     * Declares no checked exceptions, so implementations must handle checked failures inside
     * rather than throw them.
     */
    public void notifyUser(UserKey userkey, String intro, String subject);

    public void notifyUserWithDetail(UserKey userkey, String intro, String message, String detail);
}
