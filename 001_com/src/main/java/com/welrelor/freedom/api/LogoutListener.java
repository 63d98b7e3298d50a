package com.welrelor.freedom.api;

/** Invoked when an account logs out. */
public interface LogoutListener {
    /**
     * Receives only the account id, not the account object.
     */
    public void logoutEvent(long accountId) throws Exception;
}
