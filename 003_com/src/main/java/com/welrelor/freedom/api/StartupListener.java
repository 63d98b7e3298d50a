package com.welrelor.freedom.api;

/**
 * Notified once server startup has completed.
 */
public interface StartupListener {
    public void startupCompletedEvent() throws Exception;
}
