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
	A class that provides typed property management,
	nested "subsections", and property listing.
	<p>
	Also, a Java property identifier (which may scope properties by
	Java package) is extended to also allow dots, such as to scope
	properties hierarchically (like in a .ini file, for example).
	<p>
	This is a wrapper class around Properties to provide
	additional functionality, such as managing properties
	that are "required".
*/
public class ExtProperties extends Properties {

	private static String newLine = System.getProperty("line.separator");

	private boolean defaultToMustBePresent;
	private String space;

	public ExtProperties() {
		super();
		setDefaultToMustBePresent(true);
	}

	public ExtProperties(Properties initvalues) {
		Enumeration e = initvalues.keys();
		while (e.hasMoreElements()) {
			// Only keys held directly by initvalues are copied. A key that is not a String throws
			// ClassCastException.
			String key = (String) e.nextElement();
			String value = initvalues.getProperty(key);
			put(key, value);
		}
		setDefaultToMustBePresent(true);
	}

	private void setSpace(String space) {
		this.space = space;
	}

	/**
		Return an alphabetically sorted enumeration of the property names.
	*/
	public Enumeration listPropertyNames() {
		// keys() leaves out any defaults chain. The TreeSet sorts the names and throws
		// ClassCastException if the keys mix types that cannot be compared.
		SortedSet ss = new TreeSet();
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			ss.add(e.nextElement());
		}
		return new IteratorEnumeration(ss.iterator());
	}

	/**
		Return an enumeration of the property values, ordered by
		property name.
	*/
	public Enumeration listPropertyValues() {
		ArrayList l = new ArrayList();
		Enumeration e = listPropertyNames();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			// get() returns the raw stored value, which is not trimmed and does not fall back to
			// defaults.
			Object value = get(key);
			l.add(value);
		}
		return new IteratorEnumeration(l.iterator());
	}

	/**
		Returns all property values, sorted by name.
	*/
	public String[] getAllPropertyValues() {
		List l = new ArrayList();
		Enumeration e = listPropertyValues();
		while (e.hasMoreElements()) {
			l.add(e.nextElement());
		}
		// Throws ArrayStoreException if any stored value is not a String.
		return (String[]) l.toArray(new String[l.size()]);
	}

	/**
		Returns an enumeration of all property names that start with
		*base*, with the *base* prefix removed.
	*/
	public Enumeration listPropertyNames(String base) {
		Vector v = new Vector();
		// Unlike listPropertyNames(), this uses propertyNames(), which includes defaults, and the
		// result is not sorted. For "props.one." the key "props.one.p1" yields "p1".
		Enumeration e = propertyNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			if (name.startsWith(base)) {
				String result = name.substring(base.length());
				v.addElement(result);
			}
		}
		return v.elements();
	}
	
	/**
		Return an enumeration of the unique set of property "space" prefix
		strings (the part before the first dot) for each property in the
		current Properties.
		<p>
		For example: if a Properties consists of:<br>
		<pre>
			props.one.p1=22233
			props.one.p2=23323
			props.two.p1=23323
			props.two.p2=2
			p1=FdfdFD
		</pre>
		Then calling listPropertySpaceNames will return an enumeration with
		the value:  props.  (and not "p1", which has no dot).  It
		is mainly useful for listing out the nested sections so that you
		can then get a Properties space with getPropertySpace.  <p>
		
		@see getPropertySpace
	*/
	public Enumeration listPropertySpaceNames() {
		// The Hashtable acts as a set, so repeated prefixes collapse. For keys "a.x", "a.y", "b.z"
		// and "c" the result is "a" and "b", in no guaranteed order.
		Hashtable t = new Hashtable();
		Enumeration e = listPropertyNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			int pos = name.indexOf('.');
			if (pos != -1) {
				name = name.substring(0, pos);
				t.put(name, name);
			}
		}
		return t.elements();
	}
	
	/**
		Return an enumeration of the ExtProperties spaces for each
		name returned by listPropertySpaceNames.
		<p>
		For example: if a Properties consists of:<br>
		<pre>
			props.one.p1=22233
			props.one.p2=23323
			props.two.p1=23323
			props.two.p2=2
			p1=FdfdFD
		</pre>
		Then calling listPropertySpaces will return an enumeration with
		the ExtProperties for props.
		
		@see getPropertySpace
	*/
	public Enumeration listPropertySpaces() {
		Vector v = new Vector();
		Enumeration e = listPropertySpaceNames();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			v.add(getPropertySpace(s));
		}
		return v.elements();
	}

	/**
		Returns a Java property identifier value.  Whether it must be
		present is decided by the setDefaultToMustBePresent setting;
		if it must be present and is not, an exception is thrown.
		<p>
		The trim() method is done on the value to strip any white
		space.
				
		@exception Exception thrown if key not found and it must be present.
	*/
	public String getPropertyString(String name) throws Exception {
		return getProperty(name, defaultToMustBePresent);
	}
	
	/**
		Returns a Java property identifier value that "must" be present.  If it
		is not, then an exception will be throw...  unless mustBePresent is false
		when null will be returned.
		<p>
		The trim() method is done on the value to strip any white
		space.
				
		@exception Exception thrown if key not found.
	*/
	public String getProperty(String name, boolean mustBePresent) throws Exception {
		return getPropertyString(name, mustBePresent);
	}

	/**
		Return a String value from the Properties with a default if not found
	*/
	public String getProperty(String name, String defaultValue) {
		return getPropertyString(name, defaultValue);
	}

	/**
		Return a String value from the Properties with a default if not found
	*/
	public String getPropertyString(String name, String defaultValue) {
		// Neither the found value nor the default is trimmed, and a null default gives null.
		String s = super.getProperty(name);
		if (s == null) {
			s = defaultValue;
		}
		return s;
	}

	/**
		Get the trimmed String value for the key.
		
		@return 	null if not found and mustBePresent is false
		@exception Exception thrown if key not found and mustBePresent
	*/
	public String getPropertyString(String name, boolean mustBePresent) throws Exception {
		// Only values found here are trimmed; a missing value either throws or gives null.
		String s = super.getProperty(name);
		if (s == null && mustBePresent) {
			throw new Exception("Missing value for " + getFullName(name));
		}
		if (s != null) {
			return s.trim();
		}
		return null;
	}

	/**
		Get a boolean (value of true or 1) for the key.
		Whether the key must be present is decided by the
		setDefaultToMustBePresent setting.
		
		@exception Exception thrown if key not found and it must be present.
	*/
	public boolean getPropertyBoolean(String name) throws Exception {
		return getPropertyBoolean(name, defaultToMustBePresent);
	}

	/**
		Get a boolean for the key with a default value if not found.
	*/
	public boolean getPropertyBooleanWDefault(String name, boolean defaultValue) {
		String s = super.getProperty(name);
		if (s == null) { 
			return defaultValue;
		}
		// The value is not trimmed here, so " true " gives false. "TRUE" gives true and "yes"
		// gives false.
		return s.equals("1") || s.toLowerCase().equals("true");
	}

	/**
		Get a boolean (value of true or 1) for the key.
		<p>
		The trim() method is done on the value to strip any white
		space and allows true to be with any casing (such as TRUE,
		true, True, etc.)
		
		@return 	false if not found and mustBePresent is false
						or value is not 1 and is not a case insensitive "true".
						true is returned only when value is 1 or "true".
		@exception Exception thrown if key not found and mustBePresent
	*/
	public boolean getPropertyBoolean(String name, boolean mustBePresent) throws Exception {
		String s = getPropertyString(name, mustBePresent);
		if (s == null) {
			return false;
		}
		// The value was trimmed above, so " True " gives true. Anything other than "1" or "true"
		// in any casing gives false.
		return s.equals("1") || s.toLowerCase().equals("true");
	}

	/**
		Return an integer value for the key.
		
		@return 	0 if not found and mustBePresent is false
		@exception Exception thrown if key not found and mustBePresent
	*/
	public int getPropertyInt(String name) throws Exception {
		return getPropertyInt(name, defaultToMustBePresent);
	}	

	/**
		Return an integer value for the key or the default
	*/
	public int getPropertyInt(String name, int defaultValue) throws NumberFormatException {
		String s = super.getProperty(name);
		if (s == null) {
			return defaultValue;
		}
		try {
			// The raw value is parsed without trimming, so " 42 " fails here. "2147483648" also
			// fails because it is outside the int range.
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			throw new NumberFormatException("The value for " +
						getFullName(name) + " must be a number");
		}
	}	

	/**
		Return an integer value for the key.
		
		@return 	0 if not found and mustBePresent is false
		@exception Exception thrown if key not found and mustBePresent
	*/
	public int getPropertyInt(String name, boolean mustBePresent) throws Exception {
		String s = getProperty(name, mustBePresent);
		if (s == null) {
			return 0;
		}
		try {
			// The trimmed value is parsed, and any parse failure becomes a plain Exception naming
			// the full key.
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		throw new Exception("Value for " + getFullName(name) + " must be a number");
	}	

	/**
		Return an long value for the key.
		
		@return 	0 if not found and mustBePresent is false
		@exception Exception thrown if key not found and mustBePresent
	*/
	public long getPropertyLong(String name) throws Exception {
		return getPropertyLong(name, defaultToMustBePresent);
	}	

	/**
		Return a long value for the key or the default
	*/
	public long getPropertyLong(String name, long defaultValue) {
		String s = super.getProperty(name);
		if (s == null) {
			return defaultValue;
		}
		try {
			// The raw value is parsed without trimming.
			return Long.parseLong(s);
		} catch (NumberFormatException ex) {
			throw new NumberFormatException("The value for " +
						getFullName(name) + " must be a number");
		}
	}
	
	private static SimpleDateFormat dateFormat =
			new SimpleDateFormat("yyyy-MM-dd");
	
	/**
		Return a Date value for the key or the default
	*/
	public Date getPropertyDate(String name, String defaultValue)
									throws Exception {
		String s = super.getProperty(name);
		if (s == null) {
			// The default is also parsed, so a badly formed default throws just as a badly formed
			// stored value does.
			s = defaultValue;
		}
		if (s == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over; for
			// example, "2001-13-01" parses as 2002-01-01.
			synchronized (dateFormat) {
				return dateFormat.parse(s);
			}
		} catch (ParseException ex) {
			throw new ParseException("The format of " +
					getFullName(name) + " must be yyyy-MM-dd (es. 2001-12-25)",
					ex.getErrorOffset());
		}
	}

	/**
		Return an long value for the key.
		
		@return 	0 if not found and mustBePresent is false
		@exception Exception thrown if key not found and mustBePresent
	*/
	public long getPropertyLong(String name, boolean mustBePresent) throws Exception {
		String s = getProperty(name, mustBePresent);
		if (s == null) {
			return 0;
		}
		try {
			// The trimmed value is parsed, and any parse failure becomes a plain Exception naming
			// the full key.
			return Long.parseLong(s);
		} catch (Exception e) {
		}
		throw new Exception("Value for " + getFullName(name) + " must be a number");
	}	

	/**
		Dump the properties out.  Good for logging the current
		properties.
	*/
	public String dumpProperties() {		
		StringBuffer buf = new StringBuffer();
				
		SortedSet set = new TreeSet();
		// propertyNames() includes defaults; the names are sorted before they are written as
		// "name= value" lines.
		Enumeration en = propertyNames();
		while (en.hasMoreElements()) {
			set.add(en.nextElement());
		}
		Iterator i = set.iterator();
		while (i.hasNext()) {
			String f = (String)i.next();
			Object o = getProperty(f);
			buf.append(f);
			buf.append("= ");
			buf.append(o);
			buf.append(newLine);
		}
		return buf.toString();
	}
	
	/**
		Set how properties are handled if a required value
		is not found.
	*/
	public void setDefaultToMustBePresent(boolean flag) {
		this.defaultToMustBePresent = flag;
	}

	/**
		Return a ExtProperties object which only contains the property
		key/values that begin with *spacePrefix*, with the prefix removed
		from the keys.  A trailing period is added to *spacePrefix* if missing.
		<p>
		For example: if a Properties consists of:<br>
		<pre>
			props.one.p1=22233
			props.one.p2=23323
			props.two.p1=23323
			props.two.p2=2
			p1=FdfdFD
		</pre>

		Then calling it with "props.one" returns a ExtProperties with:
		<pre>
			p1=22233
			p2=23323
		</pre>
	*/
	public ExtProperties getPropertySpace(String spacePrefix) {
		//make sure ends with period
		if (!spacePrefix.endsWith(".")) {
			// "props.one" becomes "props.one.", so "props.onex.p1" does not match. An empty prefix
			// becomes ".", which matches only keys that start with a dot.
			spacePrefix = spacePrefix + '.';
		}
		
		ExtProperties prop = createEmptyProperties();
		// The child keeps its prefix so that error messages can report the full key name, and it
		// inherits the must-be-present setting.
		prop.setSpace(getFullName(spacePrefix));
		prop.setDefaultToMustBePresent(defaultToMustBePresent);
		Enumeration e = listPropertyNames(spacePrefix);
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			
			String value = getProperty(spacePrefix + key);
			
			prop.put(key, value);
		}
		return prop;
	}
	
	/**
		Add a propertySpace back to a ExtProperties.  If it already exists
		for spaceName, then it is just added onto.  This method will
		also prefix the subspace with spaceName and a '.' so that names 
		anyone who did a listPropertySpaces will get the proper names.
	*/
	public void addPropertySpace(String spaceName, ExtProperties prop) {
		Enumeration e = prop.listPropertyNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String val = (String)prop.get(name);	
			// A '.' is always inserted. spaceName "props.one" with key "p1" gives "props.one.p1",
			// and existing keys with that name are overwritten.
			name = spaceName + '.' + name;
			
			put(name, val);
		}		
	}
	
	/**
	 * Subclasses can override this so that getPropertySpace returns their own type.
	 */
	protected ExtProperties createEmptyProperties() {
		return new ExtProperties();
	}

	/**
		Returns the name of the prop, taking into account if it came from
		a space or not.
	*/
	protected String getFullName(String name) {
		if (space == null) {
			return name;
		}
		return space + name;
	}
	
	/**
		Removes the property *name* and all properties that begin
		with *name* followed by a period.
	*/
	public void removePropertySpace(String name) {
		ArrayList l = new ArrayList();
		Enumeration e = listPropertyNames();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			// "props" removes "props" and "props.x" but not "propsx".
			if (key.startsWith(name + '.') || key.equals(name)) {
				l.add(key);
			}
		}
		// Keys are gathered first and removed in a second pass.
		Iterator i = l.iterator();
		while (i.hasNext()) {
			remove(i.next());
		}
	}
}
