package com.welrelor.util;

import java.util.Properties;

/**
 * The settings of a command line given as name=value arguments.
 */
public class CommandLineParameters implements Parameters {

    private final Properties values = new Properties();

    public CommandLineParameters(String[] args) {
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                values.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
    }

    /** The value given for the name, or null. */
    public String getValue(String name) {
        return values.getProperty(name);
    }

    public long getLong(String name) {
        return Long.parseLong(getValue(name));
    }
}
