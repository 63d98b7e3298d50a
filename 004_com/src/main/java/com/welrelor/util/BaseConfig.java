package com.welrelor.util;

/**
 * A version number (major.minor.patch.build) under the name that the newer code gives Version.
 */
public class BaseConfig extends Version {

    public BaseConfig(String version) {
        super(version);
    }

    /**
     * The version that a version file (java.util.Properties) gives under the key "version" (the
     * key of the hidden-string copies of Version is not known; this one is the plain name).
     */
    public BaseConfig(java.util.Properties source) {
        super(source.getProperty("version"));
    }

    public BaseConfig(int major, int minor, int patch) {
        super(major, minor, patch, 0);
    }

    /** The version as it is shown to users. */
    public String getDisplayName() {
        return toString();
    }
}
