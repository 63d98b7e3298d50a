package com.welrelor.freedom.api;

import com.welrelor.util.TypedProperties;

/**
 * A start-up check (NewUserSetup.createBootModules): gives an error message for the given
 * configuration, or null when it passes.
 */
public interface ResultFormatter {
    public String format(TypedProperties props) throws Exception;
}
