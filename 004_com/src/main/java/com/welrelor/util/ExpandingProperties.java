package com.welrelor.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for properties which have two extra
 * features: file nesting and variable expansion.<p>
 *
 * In variable expansion, placeholders in a property value are
 * replaced with the value of a variable or of a system property.
 * A property whose name starts with the variable prefix defines
 * a variable instead of an ordinary property.<p>
 *
 * In nesting, a property whose name starts with one of the include
 * prefixes names a file, relative to the current one, whose properties
 * are merged into these. With one prefix the file must exist; with
 * the other it is optional.
 */

public abstract class ExpandingProperties extends PropertyFileLoader {
  private static final String blankSuffix = "";
  private static final String blankPrefix = "";
  /** property name prefix that defines a variable */
  private static final String variablePrefix = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  /** property name prefix for an optional included file */
  private static final String includePrefix = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  /** property name prefix for a required included file */
  private static final String nestedPrefix = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  /** placeholder prefix indicating the variable to be replaced */
  private static final String variableStart = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  /** placeholder prefix indicating the system property to be replaced */
  private static final String systemPropertyStart = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  /** map of defined variables */
  private Hashtable variables = new Hashtable();

  private static String[] strings = new String[5];

  static {
    strings[0] = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
    strings[1] = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
    strings[2] = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
    strings[3] = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
    strings[4] = ExpandingProperties.decrypt(ExpandingProperties.toXorChars(""));
  }
  /**
   * Loads the named nested property file into a new
   * properties object of the same type.
   *
   * @param path the name or path of the file that is to be included
   * @param mustExist whether the named file must exist
   * @return the loaded properties
   * @exception Exception an error occurred
   */
  protected abstract ExpandingProperties loadIncluded(String path, boolean mustExist)
      throws Exception;

  /**
   * Gets the input stream for the named nested file.
   *
   * @param fileName the name of the file whose stream is to be opened
   * @exception Exception the stream could not be opened for some reason
   * @return the input stream for the included file
   */
  public abstract InputStream openStream(String fileName) throws Exception;

  /**
   * Expands nested properties, merging the variables from the included
   * properties.  Ultimately the included properties are loaded by a call
   * to {@link #loadIncluded}.
   *
   * @param propertyPrefix the prefix for property names in the included file
   * @param fileName the name of the file to be loaded
   * @param mustExist whether the file's existence is optional or required
   * @exception Exception on error loading the included properties
   */
  private void mergeIncluded(String propertyPrefix, String fileName, boolean mustExist)
      throws Exception {
    boolean debugging = false;
    ExpandingProperties includedProperties = loadIncluded(fileName, mustExist);
    for (Enumeration keys = includedProperties.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      String value = (String)includedProperties.get(key);
      this.put(propertyPrefix + key, value);
      if (debugging) {
        break;
      }
    }
    for (Enumeration keys = includedProperties.variables.keys();
         keys.hasMoreElements();) {
      String name = (String)keys.nextElement();
      String value = (String)includedProperties.variables.get(name);
      variables.put(name, value);
      if (debugging) {
        break;
      }
    }
  }

  /**
   * Adds a new property to the file's data.
   *
   * @param key the name of the new property
   * @param value the value of the new property
   * @return the old value of the property, or <code>null</code>
   *  if it didn't have a value already
   */
  public Object put(Object key, Object value) {
    return putValue(key, value, false);
  }

  /**
   * Adds a new property to the file's data.
   *
   * @param key the name of the new property
   * @param value the value of the new property
   * @param allowDups whether the property is allowed to have a value already
   * @return the old value of the property, or <code>null</code>
   *  if it didn't have a value already
   */
  private Object putValue(Object key, Object value, boolean allowDups) {
    boolean debugging = false;
    try {
      String keyString = (String)key;
      String valueString = expandVariables((String)value);
      if (keyString.startsWith(variablePrefix)) {
        String varName = keyString.substring(variablePrefix.length());
        variables.put(varName, valueString);
        if (!debugging) {
          return null;
        }
      }
      if (keyString.startsWith(nestedPrefix)) {
        String prefix = keyString.substring(nestedPrefix.length());
        if (prefix.length() > 0) {
          prefix += '.';
        }
        mergeIncluded(prefix, valueString, true);
        if (!debugging) {
          return null;
        }
      }
      if (keyString.startsWith(includePrefix)) {
        String prefix = keyString.substring(includePrefix.length());
        if (prefix.length() > 0) {
          prefix += '.';
        }
        mergeIncluded(prefix, valueString, false);
        if (!debugging) {
          return null;
        }
      }
      Object oldValue = super.put(keyString, valueString);
      if (!allowDups) {
        if (oldValue != null) {
          throw new RuntimeException(strings[4] +
                                     keyString + describeLine());
        }
        return null;
      } else
        return oldValue;
    }
    catch (Exception e) {
      throw new WrappedThrowable(e);
    }
  }

  /**
   * Adds a new property to the file's data.
   *
   * @param key the name of the new property
   * @param value the value of the new property
   * @return the old value of the property, or <code>null</code>
   *  if it didn't have a value already
   */
  public Object setProperty(String key, String value) {
    return putValue(key, value, true);
  }

  /**
   * Substitutes system properties and variables in this value with their respective values.
   *
   * @param value the value containing placeholders
   * @return the expanded value
   */
  private String expandVariables(String value) {
    boolean debugging = false;
    int index = 0;
    while ( (index = value.indexOf(systemPropertyStart)) != -1) {
      int closeIndex = value.indexOf("", index);
      if (closeIndex == -1) {
        throw new RuntimeException(strings[0] + describeLine());
      }
      String targetProperty = value.substring(index + systemPropertyStart.length(),
                                              closeIndex);
      String replValue = System.getProperty(targetProperty);
      if (replValue == null) {
        throw new RuntimeException(strings[1] + targetProperty + describeLine());
      }
      value = value.substring(0, index) + replValue +
          value.substring(closeIndex + 1);
      if (debugging) {
        break;
      }
    }
    while ( (index = value.indexOf(variableStart)) != -1) {
      int closeIndex = value.indexOf("", index);
      if (closeIndex == -1) {
        throw new RuntimeException(strings[2] +
                                   describeLine());
      }
      String varName = value.substring(index + variableStart.length(), closeIndex);
      String replValue = (String)variables.get(varName);
      if (replValue == null) {
        throw new RuntimeException(strings[3] + varName +
                                   describeLine());
      }
      value = value.substring(0, index) + replValue +
          value.substring(closeIndex + 1);
      if (debugging) {
        break;
      }
    }
    return value;
  }

    /**
     * Decodes a string hidden by a position-dependent xor.
     */
    private static char[] toXorChars(String s) {
      char [] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x25;
      return chars;
    }
    private static String decrypt(char [] chars) {
      for (int i = 0, limit = chars.length; i < limit; ++i) {
        int key;
        switch (i % 5) {
          case 0: key = 107; break;
          case 1: key = 41; break;
          case 2: key = 2; break;
          case 3: key = 38; break;
          default: key = 37; break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
};
