package com.welrelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Configuration settings: a table of string keys and values with typed getters.
 * The getters taking a boolean "required" fail on a missing key when it is true and give
 * null/0/false otherwise; the getters without it use the setRequireValues flag instead.
 * A subset holds the entries below a prefix, with the prefix removed from their keys.
 */
public class ConfigProperties extends Hashtable {
    private boolean requireValues;
    private String prefix = "";

    protected ConfigProperties newEmpty() {
        return new ConfigProperties();
    }

    public void setRequireValues(boolean requireValues) {
        this.requireValues = requireValues;
    }

    /**
     * The full name of a key of this table, as it stands in the configuration files.
     */
    public String prefixKey(String key) {
        return prefix + key;
    }

    public String getProperty(String key) {
        return (String) get(key);
    }

    public Object setProperty(String key, String value) {
        return put(key, value);
    }

    public ConfigProperties subset(String name) {
        String start = name.endsWith(".") ? name : name + '.';
        ConfigProperties sub = newEmpty();
        sub.prefix = prefix + start;
        sub.requireValues = requireValues;
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(start)) {
                sub.putEntry(key.substring(start.length()), get(key));
            }
        }
        return sub;
    }

    private void putEntry(String key, Object value) {
        super.put(key, value);
    }

    /**
     * The keys that start with start, sorted, each without that start (its callers add it back).
     */
    public Enumeration keysWithPrefix(String start) {
        Vector found = new Vector();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(start)) {
                found.addElement(key.substring(start.length()));
            }
        }
        SortUtil.sortStrings(found);
        return found.elements();
    }

    /**
     * The distinct first parts of the keys that have a dot, sorted: "en.name" and "en.file" give
     * "en".
     */
    public Enumeration subPrefixes() {
        Vector found = new Vector();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            int dot = key.indexOf('.');
            if (dot > 0 && !found.contains(key.substring(0, dot))) {
                found.addElement(key.substring(0, dot));
            }
        }
        SortUtil.sortStrings(found);
        return found.elements();
    }

    public Enumeration propertyNames() {
        return keys();
    }

    public void removeWithPrefix(String start) {
        for (Enumeration e = keysWithPrefix(start); e.hasMoreElements();) {
            remove(start + e.nextElement());
        }
    }

    public String getRawString(String key, boolean required) {
        String value = (String) get(key);
        if (value == null && required) {
            throw new IllegalArgumentException("Missing configuration setting: " + prefixKey(key));
        }
        return value;
    }

    public String getString(String key, boolean required) {
        String value = getRawString(key, required);
        return value == null ? null : value.trim();
    }

    public String getString(String key) {
        return getString(key, requireValues);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key, false);
        return value == null ? defaultValue : value;
    }

    public String getStringDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public long getLong(String key, boolean required) {
        String value = getString(key, required);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + prefixKey(key) + " = " + value);
        }
    }

    public long getLong(String key) {
        return getLong(key, requireValues);
    }

    public long getLong(String key, long defaultValue) {
        return get(key) == null ? defaultValue : getLong(key, true);
    }

    public int getInt(String key, boolean required) {
        return (int) getLong(key, required);
    }

    public int getInt(String key) {
        return getInt(key, requireValues);
    }

    public int getInt(String key, int defaultValue) {
        return get(key) == null ? defaultValue : getInt(key, true);
    }

    /**
     * A date written as year-month-day, e.g. "2004-3-1".
     */
    public Date getDate(String key, String defaultValue) throws ParseException {
        return new SimpleDateFormat("yyyy-M-d").parse(getString(key, defaultValue));
    }

    public boolean getBoolean(String key, boolean required) {
        String value = getString(key, required);
        if (value == null) {
            return false;
        }
        String v = value.toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + prefixKey(key) + " = " + value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, requireValues);
    }

    public boolean getBooleanDefault(String key, boolean defaultValue) {
        return get(key) == null ? defaultValue : getBoolean(key, true);
    }
}
