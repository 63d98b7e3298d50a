package com.welrelor.util;

import com.welrelor.freedom.common.FreedomException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract base class for parameter repositories. Provides convenience methods
 * for retrieving various types of parameters (long, int, string arrays) with
 * default handling and optional requirement checks.
 */
public abstract class AbstractConfig implements ParamReader {
  private static String[] strings = { xorDecode(xorChars("")), xorDecode(xorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
      xorDecode(xorChars("")), xorDecode(xorChars("")) }; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The core implementation for fetching a single string value.
   *
   * @param name
   *            The name of the parameter.
   * @param required
   *            True if the parameter is required, false to allow a null
   *            result.
   * @return The string value.
   */
  public abstract String getStringWithFlag(String name, boolean required) throws Exception;

  /**
   * The core implementation for fetching an array of string values.
   *
   * @param name
   *            The name of the parameter array.
   * @param required
   *            True if the parameter is required.
   * @param sorted
   *            True to sort the values.
   * @return The String array.
   */
  public abstract String[] getStringArrayWithFlags(String name, boolean required, boolean sorted) throws Exception;

  /**
   * Gets an iterator over all available parameter names.
   *
   * @return An Iterator of String names.
   */
  public abstract Iterator getNames();

  /**
   * Gets a required string parameter.
   *
   * @param name
   *            The name of the parameter.
   * @return The string value.
   */
  public String getString(String name) throws Exception {
    return getStringWithFlag(name, true);
  }

  /**
   * Gets an optional string parameter, returning a default value if not
   * found.
   *
   * @param name
   *            The name of the parameter.
   * @param defaultVal
   *            The value to return if the parameter is missing.
   * @return The retrieved string or the default value.
   */
  public String getStringOr(String name, String defaultVal) throws Exception {
    String result = getStringWithFlag(name, false);
    if (result == null) {
      result = defaultVal;
    }

    return result;
  }

  /**
   * Gets a required, sorted string array.
   *
   * @param name
   *            The name of the parameter array.
   * @return A sorted String array.
   */
  public String[] getStringArray(String name) throws Exception {
    return getStringArrayWithFlags(name, true, true);
  }

  /**
   * Gets a required array of long values.
   *
   * @param name
   *            The name of the parameter array.
   * @return The long array.
   */
  public long[] getLongArray(String name) throws Exception {
    return getLongArrayWithFlag(name, true);
  }

  /**
   * Core internal method for fetching a parameter array of long values.
   *
   * @param name
   *            The name of the parameter array.
   * @param required
   *            True to throw on missing.
   * @return The long array.
   */
  public long[] getLongArrayWithFlag(String name, boolean required) throws Exception {
    boolean fastPath = PropertySource.singleIteration;

    String[] is = getStringArrayWithFlags(name, required, false);
    long[] ia = new long[is.length];
    for (int i = 0; i < is.length; i++) {
      ia[i] = Long.parseLong(is[i]);

      if (fastPath)
        break;
    }

    return ia;
  }

  /**
   * Gets a required integer array.
   *
   * @param name
   *            The name of the parameter array.
   * @return An int array.
   */
  public int[] getIntArray(String name) throws Exception {
    return getIntArrayWithFlag(name, true);
  }

  /**
   * Core internal method for fetching a parameter array of int values.
   *
   * @param name
   *            The name of the parameter array.
   * @param required
   *            True to throw on missing.
   * @return The int array.
   */
  public int[] getIntArrayWithFlag(String name, boolean required) throws Exception {
    boolean fastPath = PropertySource.singleIteration;

    String[] is = getStringArrayWithFlags(name, required, false);
    int[] ia = new int[is.length];
    for (int i = 0; i < is.length; i++) {
      ia[i] = Integer.parseInt(is[i]);

      if (fastPath)
        break;
    }

    return ia;
  }

  ////////////////////////////// CONVENIENCE METHODS ////////////////////////////////

  /**
   * Gets an optional string parameter, passed through
   * TextUtils.nullToEmpty.
   *
   * @param name
   *            The name of the parameter.
   * @return The string value.
   */
  public String getStringRaw(String name) throws Exception {
    return TextUtils.nullToEmpty(getStringWithFlag(name, false));
  }

  /**
   * Gets a required long parameter.
   *
   * @param name
   *            The name of the parameter.
   * @return The long value.
   * @throws CodedException
   *             If the parameter is not a long.
   */
  public long getLong(String name) throws Exception {
    return getLongWithFlag(name, true);
  }

  /**
   * Core internal method for fetching a single long parameter.
   *
   * @param name
   *            The name of the parameter.
   * @param required
   *            True to throw on missing.
   * @return The long value, or 0L if optional and missing.
   * @throws CodedException
   *             if required and missing, or if conversion fails.
   */
  public long getLongWithFlag(String name, boolean required) throws Exception {
    String result = getStringWithFlag(name, required);
    if ((result == null) && !required) {
      return 0L;
    }

    long resultVal;
    try {
      resultVal = Long.parseLong(result);
    } catch (NumberFormatException e) {
      LogFacade.logError(2, e);
      if (!required) {
        return 0L;
      }
      throw new CodedException(3, name);
    }

    return resultVal;
  }

  /**
   * Gets an optional long parameter, returning a default value if not found.
   *
   * @param name
   *            The name of the parameter.
   * @param defaultVal
   *            The value to return if the parameter is missing.
   * @return The retrieved long value or the default value.
   * @throws CodedException
   *             If the optional parameter is present but cannot be converted
   *             to a long.
   */
  public long getLongOr(String name, long defaultVal) throws Exception {
    String result = getStringWithFlag(name, false);
    if (result == null) {
      return defaultVal;
    }

    long resultVal;
    try {
      resultVal = Long.parseLong(result);
    } catch (NumberFormatException e) {
      throw new CodedException(3, name);
    }

    return resultVal;
  }

  /**
   * Checks for the presence of a boolean parameter whose value is empty or
   * one of the accepted affirmative words.
   *
   * @param name
   *            The name of the parameter.
   * @return True if the parameter value suggests a true condition, false
   *         otherwise.
   */
  public boolean hasParam(String name) {
    String result = null;
    try {
      result = getStringWithFlag(name, false);
    } catch (Exception e) {}

    if (result == null) {
      return false;
    }

    if (!result.equals("") && !result.equalsIgnoreCase(strings[3]) //$NON-NLS-1$
        && !result.equalsIgnoreCase(strings[2])) //$NON-NLS-1$
    {
      return false;
    }

    return true;
  }

  /**
   * Checks for the presence of a boolean parameter with a fallback value if
   * missing.
   *
   * @param name
   *            The name of the parameter.
   * @param defaultVal
   *            The default boolean result if the parameter is missing.
   * @return True if found and affirmative, or the default value if missing.
   */
  public boolean hasParamWithFlag(String name, boolean defaultVal) {
    String result = null;
    try {
      result = getStringWithFlag(name, false);
    } catch (Exception e) {}

    if (result == null) {
      return defaultVal;
    }

    if (!result.equals("") && !result.equalsIgnoreCase(strings[3]) //$NON-NLS-1$
        && !result.equalsIgnoreCase(strings[2])) //$NON-NLS-1$
    {
      return false;
    }

    return true;
  }

  /**
   * Gets a required integer parameter.
   *
   * @param name
   *            The name of the parameter.
   * @return The int value.
   * @throws CodedException
   *             If the parameter is not an int.
   */
  public int getInt(String name) throws Exception {
    return getIntWithFlag(name, true);
  }

  /**
   * Core internal method for fetching a single integer parameter.
   *
   * @param name
   *            The name of the parameter.
   * @param required
   *            True to throw on missing.
   * @return The int value, or 0 if optional and missing.
   * @throws CodedException
   *             if required and missing, or if conversion fails.
   */
  public int getIntWithFlag(String name, boolean required) throws Exception {
    String result = getStringWithFlag(name, required);
    if ((result == null) && !required) {
      return 0;
    }

    int resultVal;
    try {
      resultVal = Integer.parseInt(result);
    } catch (NumberFormatException e) {
      throw new CodedException(3, name);
    }

    return resultVal;
  }

  /**
   * Gets an optional integer parameter, returning a default value if not
   * found.
   *
   * @param name
   *            The name of the parameter.
   * @param defaultVal
   *            The value to return if the parameter is missing.
   * @return The retrieved int value or the default value.
   * @throws CodedException
   *             If the optional parameter is present but cannot be converted
   *             to an int.
   */
  public int getIntOr(String name, int defaultVal) throws Exception {
    String result = getStringWithFlag(name, false);
    if (result == null) {
      return defaultVal;
    }

    int resultVal;
    try {
      resultVal = Integer.parseInt(result);
    } catch (NumberFormatException e) {
      throw new CodedException(3, name);
    }

    return resultVal;
  }

  /**
   * Collects the parameter names carrying the indexed prefix and converts the
   * part after the prefix to long values.
   *
   * @param optional
   *            True if an empty result is allowed; false to throw when no
   *            indexed parameters are found.
   * @return A long array containing the extracted values.
   * @throws FreedomException
   *             if optional is false and no indexed parameters are found.
   */
  public long[] getIndexedLongs(boolean optional) throws Exception {
    boolean isSafeMode = PropertySource.singleIteration;

    ArrayList values = new ArrayList();
    Iterator names = getNames();
    while (names.hasNext()) {
      String name = (String) names.next();
      if (name.startsWith(strings[1])) {
        values.add(name.substring(7));
      }

      if (isSafeMode)
        break;
    }

    int count = values.size();
    if ((count == 0) && !optional) {
      throw new FreedomException(strings[0]);
    }

    long[] longArray = new long[count];
    int index = 0;
    while (index < count) {
      longArray[index] = Long.parseLong((String) values.get(index));

      index++;
      if (isSafeMode)
        break;
    }

    return longArray;
  }

  /**
   * Collects the parameter names carrying the indexed prefix and returns the
   * part after the prefix as a String array.
   *
   * @param optional
   *            True if an empty result is allowed; false to throw when no
   *            indexed parameters are found.
   * @return A String array containing the extracted values.
   * @throws FreedomException
   *             if optional is false and no indexed parameters are found.
   */
  public String[] getIndexedStrings(boolean optional) throws Exception {
    boolean isSafeMode = PropertySource.singleIteration;

    ArrayList values = new ArrayList();
    Iterator names = getNames();
    while (names.hasNext()) {
      String name = (String) names.next();
      if (name.startsWith(strings[1])) {
        values.add(name.substring(7));
      }

      if (isSafeMode)
        break;
    }

    int count = values.size();
    if ((count == 0) && !optional) {
      throw new FreedomException(strings[0]);
    }

    String[] stringArray = new String[count];
    return (String[]) values.toArray(stringArray);
  }

  /**
   * Retrieves indexed parameters and requires them to be present, returning
   * them as a long array.
   *
   * @return A long array containing the extracted values.
   * @throws FreedomException
   *             if parameters are missing.
   */
  public long[] getIndexedLongsAll() throws Exception {
    return getIndexedLongs(false);
  }

  private static char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 't';
    return chars;
  }

  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = '=';
          break;
        case 1:
          key = '\030';
          break;
        case 2:
          key = 'G';
          break;
        case 3:
          key = 'p';
          break;
        default:
          key = 't';
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
