package com.welrelor.freedom.api;

import com.welrelor.util.ConfigProperties;

/**
 * Listens for configuration changes and validates properties before they are set.
 */
public interface ConfigurationListener {
    public void propertiesUpdated() throws Exception;
    /**
     * An exception thrown from validate stops the properties before they are set.
     */
    public void validate(ConfigProperties propToSet) throws Exception;
}
