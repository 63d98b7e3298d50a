package com.welrelor.util;

/**
 * Indicates this object can be started or stopped. Doesn't specify any
 * behaviour about restartability etc.
 */
public interface Lifecycle {
    void start();
    
    void stop();
}
