package com.welrelor.oldutil;

/**
 * The code that an {@link AppletHost} loads by class name and runs in its window.
 */
public interface AppletPlugin {

    /** Starts the plug-in in <code>host</code>. */
    void init(AppletHost host) throws Exception;

    /** Stops the plug-in when the host stops. */
    void init();
}
