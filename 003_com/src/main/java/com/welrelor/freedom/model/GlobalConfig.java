package com.welrelor.freedom.model;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.TypedProperties;

/** The running server's settings, for code that has no server context at hand. */
public class GlobalConfig {

    public static TypedProperties getProperties() {
        return RuntimeState.getService().getTypedProperties();
    }
}
