package com.welrelor.freedom.api;

/**
 * Told when the server restores its state after an unclean shutdown.
 */
public interface Refreshable {
    public void refresh() throws Exception;
}
