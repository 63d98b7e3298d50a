package com.welrelor.freedom.api;

/**
 * Told of a user's logout (SessionService.addLogoutListener), by user id.
 */
public interface TimeoutListener {
    public void onTimeout(long userId) throws Exception;
}
