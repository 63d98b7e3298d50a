package com.welrelor.util;

/**
 * A version number (major.minor.patch.build) under the name that the newer code gives Version.
 */
public class BaseConfig extends Version {

    public BaseConfig(String version) {
        super(version);
    }

    public BaseConfig(int major, int minor, int patch) {
        super(major, minor, patch, 0);
    }

    /** The version as it is shown to users. */
    public String getDisplayName() {
        return toString();
    }
}
