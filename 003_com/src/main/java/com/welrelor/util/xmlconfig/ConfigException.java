/*
 * Checked exception carrying a message for configuration parsing failures.
 */
package com.welrelor.util.xmlconfig;

public class ConfigException extends Exception {
    public static int guardCounter = 0;

    public ConfigException(String message) {
        super(message);
    }

}
