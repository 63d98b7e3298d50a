/*
 * Callback for modules that react to the end of server startup.
 */
package com.welrelor.freedom.api;

public interface StartupListener {
    public void startupCompletedEvent() throws Exception;
}
