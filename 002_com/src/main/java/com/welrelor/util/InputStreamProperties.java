/*
 * Builds a property table in which each value is expanded before it is stored, and some key
 * prefixes act as directives instead of entries. put and setProperty both go through the private
 * put. It calls subst on the value, then records a load-time variable, merges another property set
 * through doInclude under a dotted prefix, or stores a plain entry. Variables sit in a separate
 * table read by subst, so a variable must be set before any value that names it is put. Subclasses
 * supply how included sets are loaded.
 */
package com.welrelor.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Overrides BaseInputStreamProperties to allow for constant
 * variables that can be used at load-time, and entries that can
 * be included in later expansions.
 */
public abstract class InputStreamProperties extends BaseInputStreamProperties {
    /**
     * Load-time variables from %SET% keys and from included sets, read by subst for $(name) and
     * never stored as entries.
     */
    private Hashtable variables = new Hashtable();

    /**
     * Copies each child entry through put with spaceName in front, so child values are substituted
     * again and a key already present throws; for example, prefix "db." and child key "url" give
     * "db.url". Child variables then overwrite same-named ones here.
     */
    private void doInclude(String spaceName, String includeValue, boolean mustBePresent) throws Exception {
        InputStreamProperties childProp = includeProperties(includeValue, mustBePresent);
        Enumeration keys = childProp.keys();
        while (keys.hasMoreElements()) {
            String childKey = (String)keys.nextElement();
            String childValue = (String)childProp.get(childKey);
            String newKey = new StringBuffer().append(spaceName).append(childKey).toString();
            put(newKey, childValue);
        }
        Enumeration variableKeys = childProp.variables.keys();
        while (variableKeys.hasMoreElements()) {
            String childVkey = (String)variableKeys.nextElement();
            String childVvalue = (String)childProp.variables.get(childVkey);
            variables.put(childVkey, childVvalue);
        }

    }

    /**
     * Puts an entry. If the key starts with &quot;%SET%&quot; the
     * property is put in a private variables area (which can be used
     * for later substitutions), otherwise it is treated as a regular
     * config property. If the property is already set, a
     * RuntimeException will be thrown.
     */
    public Object put(Object key, Object value) {
	return put(key, value, false);
    }

    /**
     * See put(Object,Object). This allows you to replace an existing
     * key.
     */
    public Object setProperty(String key, String value) {
	return put(key, value, true);
    }

    /**
     * Only the value is substituted, never the key, and this happens before the prefix check, so
     * %SET% and include values can use earlier variables. Every exception, including the
     * duplicate-value RuntimeException, leaves wrapped in WrapperRuntimeException.
     */
    private Object put(Object key, Object value,
		       boolean allowReplace) {
	try {
	    String skey = (String)key;
	    String svalue = subst((String)value);

	    if (skey.startsWith(METATAG_SET)) {
		String variableName = skey.substring(METATAG_SET.length());
		variables.put(variableName, svalue);
		return null;
	    } else if (skey.startsWith(METATAG_INCLUDE)) {
		String spaceName = skey.substring(METATAG_INCLUDE.length());
		// An empty suffix, as in a bare %INCLUDE% key, merges child keys without a prefix.
		if (spaceName.length() > 0) {
		    spaceName = new StringBuffer().append(spaceName).append('.').toString();
		}
		doInclude(spaceName, svalue, true);
		return null;
	    } else if (skey.startsWith(METATAG_INCLUDE_OPTIONAL)) {
		String spaceName = skey.substring(METATAG_INCLUDE_OPTIONAL.length());
		if (spaceName.length() > 0) {
		    spaceName = new StringBuffer().append(spaceName).append('.').toString();
		}
		doInclude(spaceName, svalue, false);
		return null;
	    } else {
		// The return of super.put is taken as the previous value; non-null means the key already
		// existed.
		Object old = super.put(skey, svalue);
		if (!allowReplace) {
		    if (old != null) {
			throw new RuntimeException(new StringBuffer().append("Multiple values for the property: ").append(skey).append(getCoordinates()).toString());
		    }
		    return null;
		} else {
		    return old;
		}
	    }
	} catch (Exception e) {
	    throw new WrapperRuntimeException(e);
	}
    }


    public abstract InputStream loadInputStream(String name) throws Exception;
    protected abstract InputStreamProperties includeProperties(String includeValue, boolean mustBePresent) throws Exception;

    private static final String METATAG_INCLUDE = "%INCLUDE%";
    private static final String METATAG_INCLUDE_OPTIONAL = "%INCLUDE_OPTIONAL%";
    private static final String METATAG_SET = "%SET%";
    private static final String ENV_SUBST_START = "${";
    private static final String ENV_SUBST_STOP = "}";
    private static final String SUBST_START = "$(";
    private static final String SUBST_STOP = ")";

    /**
     * System properties are expanded first, then variables. Each loop restarts its search at the
     * start of the string, so a replacement that itself holds a marker is expanded too. For
     * example, with variable root set to /opt, "$(root)/lib" becomes "/opt/lib".
     */
    private String subst(String value) {
	int pos = 0;
	while ((pos=value.indexOf(ENV_SUBST_START)) != -1) {
	    int closePos = value.indexOf(ENV_SUBST_STOP, pos);
	    if (closePos == -1) {
		throw new RuntimeException(new StringBuffer().append("Unclosed substitution (ie missing '").append(ENV_SUBST_STOP).append("' after a '").append(ENV_SUBST_START).append("')").append(getCoordinates()).toString());
	    }
	    String variableName = value.substring(pos+ENV_SUBST_START.length(),
						  closePos);
	    // Read from Java system properties, not the process environment, whatever the error text
	    // says.
	    String substValue = System.getProperty(variableName);
	    if (substValue == null) {
		String msg = new StringBuffer().append("Environment variable not set: ").append(variableName).append(getCoordinates()).toString();
                throw new RuntimeException(msg);
            }
	    value = new StringBuffer().append(value.substring(0, pos)).append(substValue).append(value.substring(closePos + 1)).toString();
	}
	while ((pos=value.indexOf(SUBST_START)) != -1) {
	    int closePos = value.indexOf(SUBST_STOP, pos);
	    if (closePos == -1) {
		throw new RuntimeException(new StringBuffer().append("Unclosed substitution (ie missing '").append(SUBST_STOP).append("' after a '").append(SUBST_START).append("')").append(getCoordinates()).toString());
	    }
	    String variableName = value.substring(pos+SUBST_START.length(),
						  closePos);
	    String variableValue = (String)variables.get(variableName);
	    if (variableValue == null) {
		String msg = new StringBuffer().append("Variable not set: ").append(variableName).append(getCoordinates()).toString();
                throw new RuntimeException(msg);
            }
	    value = new StringBuffer().append(value.substring(0, pos)).append(variableValue).append(value.substring(closePos + 1)).toString();
	}
	return value;
    }


}
