/*
 * Contract for log receivers: configured by init, fed events through logEvent, released by
 * shutdown.
 */
package com.valnorel.control.logging;

import java.util.Properties;

public interface LogListener {
    
    void init(Properties configData) throws Exception;
    
    void shutdown() throws Exception;
    
    void logEvent(String level, String sourceName, Throwable throwable, String category, String message);
}
