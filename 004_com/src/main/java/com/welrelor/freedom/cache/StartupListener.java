/*
 * Declares the one callback run when server startup completes.
 */
package com.welrelor.freedom.cache;

public interface StartupListener {

    public void startupCompletedEvent() throws Exception;
}
