package com.welrelor.freedom.api;

import com.welrelor.util.ConfigProperties;

/**
 * Creates a config block from properties.
 */
public interface ConfigSerializer {
    public String serializeConfig(ConfigProperties props) throws Exception;
}
