package com.welrelor.freedom.api;

/**
 * Told of a user's login (SessionService.addLoginListener), by user id.
 */
public interface ExpiryListener {
    public void onExpiry(long userId) throws Exception;
}
