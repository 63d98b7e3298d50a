/*
 * Declares read access to settings by string key, with values returned as strings, arrays, numbers
 * or booleans. Each type comes in a plain form and an "Opt" form taking an allowMissing flag, and
 * several also have a form taking a default value.
 */
package com.welrelor.util;

import java.util.Iterator;

public interface SettingsReader {
    String getString(String key) throws Exception;

    String getStringOpt(String key, boolean allowMissing) throws Exception;

    String getStringWithDefault(String key, String defaultValue) throws Exception;

    String[] getStringArray(String key) throws Exception;

    /**
     * Takes a second flag, allowEmptyValue, alongside allowMissing.
     */
    String[] getStringArrayOpt(String key, boolean allowMissing, boolean allowEmptyValue) throws Exception;

    long[] getLongArray(String key) throws Exception;

    long[] getLongArrayOpt(String key, boolean allowMissing) throws Exception;

    int[] getIntArray(String key) throws Exception;

    int[] getIntArrayOpt(String key, boolean allowMissing) throws Exception;

    String getRawString(String key) throws Exception;

    long getLong(String key) throws Exception;

    long getLongOpt(String key, boolean allowMissing) throws Exception;

    long getLongWithDefault(String key, long defaultValue) throws Exception;

    /**
     * Unlike the other getters, the boolean ones declare no checked exception.
     */
    boolean getBoolean(String key);

    boolean getBooleanOpt(String key, boolean allowMissing);

    int getInt(String key) throws Exception;

    int getIntOpt(String key, boolean allowMissing) throws Exception;

    int getIntWithDefault(String key, int defaultValue) throws Exception;

    /**
     * Returns a raw Iterator over the keys.
     */
    Iterator keys();
}
