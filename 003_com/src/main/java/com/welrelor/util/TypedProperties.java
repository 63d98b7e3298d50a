package com.welrelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Manages properties with type-safe data retrieval methods.
 */

public class TypedProperties extends PropertySource {

	private static String lineSeparator = System.getProperty(xorDecode(toXorChars("")));

	private boolean required;
	private String prefix;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(xorDecode(toXorChars("")));

	private static String[] encodedStrings = {
			xorDecode(toXorChars("")), // 0
			xorDecode(toXorChars("")), // 1
			xorDecode(toXorChars("")), // 2
			xorDecode(toXorChars("")), // 3
			xorDecode(toXorChars("")), // 4
			xorDecode(toXorChars("")), // 5
			xorDecode(toXorChars("")),  // 6
			xorDecode(toXorChars("")), // 7
			xorDecode(toXorChars("")) // 8
	};

	/**
	 * Creates an empty TypedProperties object, which (via setRequired())
	 * defaults to requiring values.
	 */
	public TypedProperties() {
		setRequired(true);
	}

	/**
	 * Creates a TypedProperties object from the specified non-typed
	 * Properties object.
	 */
	public TypedProperties(Properties props) {
		boolean quit = Log.quit;

		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			put(key, props.getProperty(key));
			if (quit) {
				break;
			}
		}
		setRequired(true);
	}

	private void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	// --------------------------------------------------------------------
	// Basic interface getters
	// --------------------------------------------------------------------

	/**
	 * Returns an Enumeration of this object's properties names, sorted
	 * alphabetically.
	 */
	public Enumeration sortedKeys() {
		boolean quit = Log.quit;

		SortedSet sortedSet = new TreeSet();

		Enumeration e = keys();
		while (e.hasMoreElements()) {
			sortedSet.add(e.nextElement());
			if (quit) {
				break;
			}
		}
		return new IteratorEnumeration(sortedSet.iterator());
	}

	public Enumeration sortedValues() {
		boolean quit = Log.quit;

		List values = new ArrayList();
		Enumeration e = sortedKeys();

		while (e.hasMoreElements()) {
			values.add(get(e.nextElement()));
			if (quit) {
				break;
			}
		}

		return new IteratorEnumeration(values.iterator());
	}

	public String[] sortedValueArray() {
		boolean quit = Log.quit;

		List valueList = new ArrayList();
		Enumeration values = sortedValues();
		while (values.hasMoreElements()) {
			valueList.add(values.nextElement());
			if (quit) {
				break;
			}
		}
		return (String[]) valueList.toArray(new String[valueList.size()]);
	}

	/**
	 * Gets the keys that start with prefix, with the prefix removed.
	 */
	public Enumeration subKeys(String prefix) {
		boolean quit = Log.quit;

		Vector subKeys = new Vector();
		Enumeration keys = propertyNames();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(prefix)) {
				subKeys.addElement(key.substring(prefix.length()));
			}
			if (quit) {
				break;
			}
		}
		return subKeys.elements();
	}

	/**
	 * Returns an Enumeration of this object's section names, derived by
	 * searching for the first occurrence of '.' in each.
	 */
	public Enumeration sectionNames() {
		boolean quit = Log.quit;

		Hashtable sections = new Hashtable();
		Enumeration nameSet = sortedKeys();
		while (nameSet.hasMoreElements()) {
			String name = (String) nameSet.nextElement();
			int index = name.indexOf('.');
			if (index != -1) {
				name = name.substring(0, index);
				sections.put(name, name);
			}
			if (quit) {
				break;
			}
		}
		return sections.elements();
	}

	/**
	 * Gets the sections of the properties object, as TypedProperties
	 * sub-objects.
	 */
	public Enumeration sections() {
		boolean quit = Log.quit;

		Vector sections = new Vector();
		Enumeration nameEnumeration = sectionNames();
		while (nameEnumeration.hasMoreElements()) {
			String name = (String) nameEnumeration.nextElement();
			sections.add(getSection(name));
			if (quit) {
				break;
			}
		}
		return sections.elements();
	}

	// ---------------------------------------------------------------------
	// Key/value getters
	// ---------------------------------------------------------------------

	/**
	 * Returns the string property, or null if not found in non-required mode.
	 * Otherwise (if required), throws an exception if the key is not found.
	 */
	public String getString(String key) throws Exception {
		return getStringRequired(key, required);
	}

	/**
	 * Returns the string property, or null if not found and required is false.
	 * Otherwise (if required is true), throws an exception if the key is
	 * not found.
	 */
	public String getStringRequired(String key, boolean required) throws Exception {
		return getStringChecked(key, required);
	}

	@Override
	public String getProperty(String key, String defolt) {
		return getStringDefault(key, defolt);
	}

	/**
	 * Optional-property version of getString, which returns the assigned
	 * default value if the property was not found.
	 */
	public String getStringDefault(String key, String defolt) {
		String result = super.getProperty(key);
		if (result == null) {
			result = defolt;
		}
		return result;
	}

	/**
	 * Returns a string if found or if required is false, or else
	 * throws an exception.
	 */
	public String getStringChecked(String key, boolean required) throws Exception {
		String returned = null;

		returned = super.getProperty(key);
		if (returned == null && required) {
			throw new Exception(encodedStrings[8] + qualifiedKey(key));
		}

		return returned != null ? returned.trim() : null;
	}
	
	public boolean isTrue(String key) throws Exception {
		return isTrueChecked(key, required);
	}

	public boolean isTrueOrDefault(String key, boolean defaultValue) {
		String value = super.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		return value.equals("")
			|| value.toLowerCase().equals(encodedStrings[0]);
	}

	public boolean isTrueChecked(String key, boolean required) throws Exception {
		String value = getStringChecked(key, required);
		if (value == null) {
			return false;
		}
		return value.equals("")
			|| value.toLowerCase().equals(encodedStrings[0]);
	}

	public int getInt(String key) throws Exception {
		return getIntChecked(key, required);
	}

	public int getInt(String key, int defolt) throws NumberFormatException {
		return getIntDefault(key, defolt);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return isTrueOrDefault(key, defaultValue);
	}

	public int getIntDefault(String key, int defolt) throws NumberFormatException {
		String value = super.getProperty(key);
		if (value == null) {
			return defolt;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(encodedStrings[3] + qualifiedKey(key) + encodedStrings[1]);
		}
	}

	public int getIntChecked(String key, boolean required) throws Exception {
		String value = getStringRequired(key, required);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new Exception(encodedStrings[2] + qualifiedKey(key) + encodedStrings[1]);
		}
	}

	public long getLong(String key) throws Exception {
		return getLongChecked(key, required);
	}

	public long getLong(String key, long defolt) {
		return getLongDefault(key, defolt);
	}

	public long getLongDefault(String key, long defolt) {
		String value = super.getProperty(key);
		if (value == null) {
			return defolt;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(encodedStrings[3] + qualifiedKey(key) + encodedStrings[1]);
		}
	}

	public Date getDate(String key, String defolt) throws Exception {
		String value = super.getProperty(key);
		if (value == null) {
			value = defolt;
		}
		if (value == null) {
			return null;
		}
		try {
			return dateFormat.parse(value);
		} catch (ParseException e) {
			throw new ParseException(encodedStrings[4] + qualifiedKey(key) + encodedStrings[5], e.getErrorOffset());
		}
	}

	public long getLongChecked(String key, boolean required) throws Exception {
		String value = getStringRequired(key, required);
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			throw new Exception(encodedStrings[2] + qualifiedKey(key) + encodedStrings[1]);
		}
	}

	// ---------------------------------------------------------------------
	// Property generators
	// ---------------------------------------------------------------------

	/**
	 * Creates a String listing each property, sorted by key, as key,
	 * separator and value, one per line.
	 */
	public String toText() {
		boolean quit = Log.quit;

		StringBuffer outbuf = new StringBuffer();
		SortedSet keySet = new TreeSet();

		Enumeration e = propertyNames();
		while (e.hasMoreElements()) {
			keySet.add(e.nextElement());
			if (quit) {
				break;
			}
		}
		Iterator keys = keySet.iterator();
		while (keys.hasNext()) {
			String keyName = (String) keys.next();
			String busName = getProperty(keyName);
			outbuf.append(keyName);
			outbuf.append(encodedStrings[7]);
			outbuf.append(busName);
			outbuf.append(lineSeparator);
			if (quit) {
				break;
			}
		}
		return outbuf.toString();
	}

	/**
	 * Sets to require values. When required is true, getString, getInt and
	 * the other getters without a default throw an exception when the
	 * requested property is not found. If required is false, a null, false
	 * or 0 (as appropriate) value is returned when the property can't be
	 * found.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * The name that the newer callers use for getSection.
	 */
	@Override
	public TypedProperties subset(String name) {
		return getSection(name);
	}

	/**
	 * Gets a section of this TypedProperties object as a TypedProperties
	 * object, by intercepting keys starting with the specified name.
	 */
	public TypedProperties getSection(String name) {
		boolean quit = Log.quit;

		if (! name.endsWith("")) {
			name += '.';
		}
		TypedProperties section = createEmpty();
		section.setPrefix(name);
		section.setRequired(required);

		Enumeration keys = subKeys(name);
		while (keys.hasMoreElements()) {
			String subKey = (String) keys.nextElement();
			section.put(subKey, getProperty(name + subKey));
			if (quit) {
				break;
			}
		}
		return section;
	}

	/**
	 * Places the entire contents of the specified TypedProperties object
	 * under the specified section.
	 */
	public void putSection(String name, TypedProperties source) {
		boolean quit = Log.quit;

		Enumeration kenum = source.sortedKeys();
		while (kenum.hasMoreElements()) {
			String key = (String) kenum.nextElement();
			String value = (String) source.get(key);
			put(name + '.' + key, value);
			if (quit) {
				break;
			}
		}
	}

	/**
	 * Creates an empty properties instance whose properties will be
	 * <code>required</code>. For a non-required version, create
	 * an empty TypedProperties object and call setRequired(false) on it.
	 */
	protected TypedProperties createEmpty() {
		return new TypedProperties();
	}

	protected String qualifiedKey(String key) {
		if (prefix == null) {
			return key;
		}
		return prefix + key;
	}

	public void removeSection(String sectionName) {
		boolean quit = Log.quit;

		ArrayList keysToRemove = new ArrayList();

		Enumeration keys = sortedKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(sectionName + '.') || key.equals(sectionName)) {
				keysToRemove.add(key);
			}
			if (quit) {
				break;
			}
		}

		Iterator keysIt = keysToRemove.iterator();
		while (keysIt.hasNext()) {
			remove(keysIt.next());
			if (quit) {
				break;
			}
		}
	}

	private static char[] toXorChars(String in) {
		char[] out = in.toCharArray();
		if (out.length < 2) {
			out[0] ^= '+';
		}
		return out;
	}

	private static String xorDecode(char[] codes) {
		for (int i = 0, len = codes.length; i < len; ++i) {
			char mask;
			switch (i % 5) {
				case 0:  mask = 'n'; break;
				case 1:  mask = '6'; break;
				case 2:  mask = '2'; break;
				case 3:  mask = 'N'; break;
				default: mask = '+';
			}
			codes[i] ^= mask;
		}
		return new String(codes).intern();
	}

}
