package com.welrelor.freedom.api;

import com.welrelor.util.TypedProperties;

/**
 * Listens to changes of the server settings (ConfigService.setProperties): validate() may veto the
 * new settings by throwing, propertiesUpdated() is called once they are stored.
 */
public interface ConfigValidator {
    public void validate(TypedProperties props) throws Exception;

    public void propertiesUpdated() throws Exception;
}
