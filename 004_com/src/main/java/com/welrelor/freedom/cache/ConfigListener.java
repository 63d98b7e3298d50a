package com.welrelor.freedom.cache;

import com.welrelor.util.TypedProperties;

/**
 * The ConfigListener interface defines the methods used to ensure validity of
 * a set of config parameters, and issue a change notification when the
 * parameters are changed.
 *
 */
public interface ConfigListener
{
    /**
     * Returns nothing, so a property set can be rejected only by throwing an exception.
     */
    public void validate(TypedProperties props)
        throws Exception;

    public void propertiesUpdated()
        throws Exception;
}
