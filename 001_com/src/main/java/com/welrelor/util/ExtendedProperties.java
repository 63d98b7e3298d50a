/*
 * Extends the line-based property loader with directives carried in the key. A %SET% key defines a
 * variable. %INCLUDE% and %INCLUDE_OPTIONAL% keys load another file through the subclass's
 * loadChild and merge its entries under a name prefix. Any other key is stored. Every value is
 * expanded first: ${name} is taken from Java system properties and $(name) from variables defined
 * earlier. Keys arriving through put, which load uses, must be unique, while setProperty
 * overwrites.
 */
package com.welrelor.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Goals:
 * 1. Ensuring that keys are unique (and those which are not
 *    are violated produce an exception)
 * 2. Including the settings from another file
 * 3. Built-in system variable substitution
 * 4. Exposed variable subsitution
 */
abstract public class ExtendedProperties extends PropertyLoader {
    private Hashtable variables = new Hashtable();

    private static final String SET_PREFIX = "%SET%";
    private static final String INCLUDE_PREFIX = "%INCLUDE%";
    private static final String INCLUDE_OPTIONAL_PREFIX = "%INCLUDE_OPTIONAL%";
    private static final String SUBST_BRACE_OPEN = "${";
    private static final String SUBST_BRACE_CLOSE = "}";
    private static final String VAR_PAREN_OPEN = "$(";
    private static final String CLOSE_PAREN = ")";

    abstract public InputStream openStream(String name)
        throws Exception;

    abstract protected ExtendedProperties loadChild(String filename,
        boolean req) throws Exception;

    private String expandVariables(String value) {
        int curr = 0;

        // Each pass searches again from the start, so text brought in by a substitution is itself
        // expanded. For example, with user.home set to /home/a, "${user.home}/conf" becomes
        // "/home/a/conf".
        while ((curr = value.indexOf(SUBST_BRACE_OPEN)) != -1) {
            int braceEnd = value.indexOf(SUBST_BRACE_CLOSE, curr);

            if (braceEnd == -1) {
                throw new RuntimeException(
                    "Unclosed substitution (ie missing '}' after a '${')" +
                    describeLocation());
            }

            String varName = value.substring(curr +
                    SUBST_BRACE_OPEN.length(), braceEnd);
            // The name is looked up among Java system properties, and an unset one is an error
            // rather than an empty value.
            String varValue = System.getProperty(varName);

            if (varValue == null) {
                throw new RuntimeException(
                    "Environment variable not set: " + varName +
                    describeLocation());
            }

            value = value.substring(0, curr) + varValue +
                value.substring(braceEnd + 1);
        }

        // System properties are expanded before variables, so a variable name can be built from a
        // ${...} reference: "$(db.${mode})" with mode set to test becomes "$(db.test)".
        while ((curr = value.indexOf(VAR_PAREN_OPEN)) != -1) {
            int braceEnd = value.indexOf(CLOSE_PAREN, curr);

            if (braceEnd == -1) {
                throw new RuntimeException(
                    "Unclosed substitution (ie missing ')' after a '$(')" +
                    describeLocation());
            }

            String varName = value.substring(curr +
                    VAR_PAREN_OPEN.length(), braceEnd);
            String varValue = (String) variables.get(varName);

            if (varValue == null) {
                throw new RuntimeException("Variable not set: " + varName +
                    describeLocation());
            }

            value = value.substring(0, curr) + varValue +
                value.substring(braceEnd + 1);
        }

        return value;
    }

    public Object setProperty(String key, String value) {
        return applyProperty(key, value, true);
    }

    private Object applyProperty(Object key, Object value, boolean isSet) {
        try {
            String name = (String) key;
            String val = (String) value;
            // The value is expanded before the key is examined, so variable definitions and
            // include file names also get substitution.
            val = expandVariables(val);

            if (name.startsWith(SET_PREFIX)) {
                name = name.substring(SET_PREFIX.length());
                variables.put(name, val);
            } else if (name.startsWith(INCLUDE_PREFIX)) {
                name = name.substring(INCLUDE_PREFIX.length());

                // A non-empty name after the directive becomes a dotted prefix: %INCLUDE%db with a
                // child key url stores db.url, while a bare %INCLUDE% keeps child keys unchanged.
                if (name.length() > 0) {
                    name = name + '.';
                }

                includeProperties(name, val, true);
            } else if (name.startsWith(INCLUDE_OPTIONAL_PREFIX)) {
                name = name.substring(INCLUDE_OPTIONAL_PREFIX.length());

                if (name.length() > 0) {
                    name = name + '.';
                }

                includeProperties(name, val, false);
            } else {
                Object previousValue = super.put(name, val);

                // setProperty replaces an existing value and returns the old one. Through put a
                // second value is an error, but the new value has already been stored when it is
                // thrown.
                if (isSet) {
                    return previousValue;
                }

                // reject more than one value for the same key
                if (previousValue != null) {
                    throw new RuntimeException(
                        "Multiple values for the property: " + name +
                        describeLocation());
                }
            }

            return null;
        } catch (Exception ex) {
            // Every failure leaves as WrappedRuntimeException, including the duplicate and
            // substitution errors above and checked exceptions from loading a child.
            throw new WrappedRuntimeException(ex);
        }
    }

    public Object put(Object key, Object value) {
        return applyProperty(key, value, false);
    }

    private void includeProperties(String namePrefix,
        String filename, boolean isRequired)
        throws Exception {
        ExtendedProperties props = loadChild(filename, isRequired);
        Enumeration keys = props.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) props.get(key);
            // Child entries go through this object's put, so a key already present here raises the
            // duplicate error, and each value is expanded a second time.
            put(namePrefix + key, value);
        }

        // The child's variables are copied after its entries and overwrite same-named ones here,
        // so later lines of this file can use them.
        Enumeration varNames = props.variables.keys();

        while (varNames.hasMoreElements()) {
            String key = (String) varNames.nextElement();
            String value = (String) props.variables.get(key);
            variables.put(key, value);
        }
    }
}
