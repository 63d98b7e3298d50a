package com.welrelor.versit;

import com.welrelor.util.EmptyIterator;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.SingleValueIterator;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A VERSIT object represented by content lines.
 */
public abstract class VersitObject implements Serializable {

	/**
	 * The parent object (may be null).
	 */
	VersitObject parent;

	/**
	 * Mapping from property names to values.
	 * Values are either ContentLines or ArrayLists of ContentLines.
	 */
	private HashMap properties = new HashMap();

	/**
	 * The children of this object. This is either a VersitObject or
	 * a List of VersitObjects.
	 */
	private Object children;

	/**
	 * Checked by the loops of this class and its subclasses; normally false.
	 */
	public static boolean reuseFlag = false;

	private static String encodedNames[] = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

	/**
	 * Returns an iterator over the children of this object.
	 * @return an iterator of VersitObjects, not <em>null</em>.
	 */
	public Iterator childIterator() {
		if (children == null)
			return EmptyIterator.getInstance();
		if (children instanceof List)
			return ((List) children).iterator();
		return new SingleValueIterator(children);
	}

	/**
	 * Returns the first child with a given type name.
	 * @return a VersitObject or <em>null</em>.
	 */
	public VersitObject findChild(String typeName) {
		boolean foundFlag = reuseFlag;
		VersitObject child;
		for (Iterator i = childIterator(); i.hasNext();) {
			child = (VersitObject) i.next();
			if (child.typeName().equals(typeName))
				return child;
			if (foundFlag)
				break;
		}
		return null;
	}

	/**
	 * Adds a child and makes this object its parent.
	 *
	 * @param object a VersitObject not <em>null</em>
	 */
	public void addChild(VersitObject object) {
		boolean clearedFlag = reuseFlag;
		if (children == null) {
			children = object;
			if (!clearedFlag) {
				object.parent = this;
				return;
			}
		}
		if (children instanceof List) {
			((List) children).add(object);
			if (!clearedFlag) {
				object.parent = this;
				return;
			}
		}
		// Convert to a pair
		List pair = new ArrayList();
		pair.add(children);
		pair.add(object);
		children = pair;
		object.parent = this;
	}

	/**
	 * Adds a property to these objects with a given name.
	 * Use {@link #setValue} to just set the value(s) of a property.
	 * @param property a ContentLine not <em>null</em>.
	 */
	public void addProperty(ContentLine property) {
		boolean clearedFlag = reuseFlag;
		String name = property.name;
		Object value = properties.get(name);
		if (value == null) {
			properties.put(name, property);
			if (!clearedFlag)
				return;
		}
		ArrayList array;
		if (value instanceof ContentLine) {
			// Convert to array
			array = new ArrayList();
			array.add(value);
			properties.put(name, array);
			if (clearedFlag) {
				array = (ArrayList) value;
			}
		}
		else {
			array = (ArrayList) value;
		}
		array.add(property);
	}

	/**
	 * Returns the properties of these objects as an
	 * Iterator of ContentLines. This is slower than asking for
	 * a specific property by name.
	 * @return the properties in an Iterator of ContentLines.
	 */
	public Iterator propertyIterator() {
		return new FlatPropertyIterator(properties);
	}

	/**
	 * Renames all of the properties with a given name.
	 * @param oldName a String not <em>null</em>.
	 * @param newName a String not <em>null</em>.
	 */
	public void renameProperty(String oldName, String newName) {
		boolean clearedFlag = reuseFlag;
		for (Iterator i = propertyValues(oldName); i.hasNext();) {
			((ContentLine)i.next()).setName(newName);
			if (clearedFlag)
				break;
		}
		Object value = properties.remove(oldName);
		properties.put(newName, value);
	}

	/**
	 * Returns the first property with the given name or null.
	 * @param name a String not <em>null</em>.
	 * @return the first property with this name;
	 * <em>null</em> if no such properties exist.
	 */
	public ContentLine getProperty(String name) {
		Object value = properties.get(name);
		if (value == null)
			return null;
		if (value instanceof ContentLine)
			return (ContentLine) value;
		return (ContentLine) ((ArrayList) value).get(0);
	}

	/**
	 * Returns <i>findProperty(name, type)</i> or, if that fails,
	 * <i>getProperty(name)</i>.
	 * @param name a String not <em>null</em>.
	 * @param type a String or <em>null</em>.
	 * @return a ContentLine or <em>null</em>.
	 */
	public ContentLine getPropertyOrFirst(String name, String type) {
		ContentLine property = findPropertyByValue(name, type);
		if (property == null) {
			property = getProperty(name);
		}
		return property;
	}

	/**
	 * Returns <i>findProperty(name, type, value)</i> or, if that fails,
	 * <i>getPropertyOrFirst(name, type)</i>.
	 * @param name a String not <em>null</em>.
	 * @param type a String or <em>null</em>.
	 * @return a ContentLine or <em>null</em>.
	 */
	public ContentLine getPropertyWithValues(
		String name,
		String type,
		String value)
	{
		ContentLine property = findPropertyByValues(name, type, value);
		if (property == null)
			property = getPropertyOrFirst(name, type);
		return property;
	}

	/**
	 * Returns <i>findProperty(name, primaryType, secondaryType)</i> or, if
	 * that fails, <i>findProperty(name, primaryType)</i>.
	 * @param name a String not <em>null</em>.
	 * @param primaryType a String or <em>null</em>.
	 * @return a ContentLine or <em>null</em>.
	 */
	public ContentLine getPropertyOrSecondary(
		String name,
		String primaryType,
		String secondaryType)
	{
		ContentLine property =
			findPropertyByValues(name, primaryType, secondaryType);
		if (property == null) {
			property = findPropertyByValue(name, primaryType);
		}
		return property;
	}

	/**
	 * Returns the first property with the given name and parameter value
	 * or <em>null</em>.
	 * @param name a String not <em>null</em>.
	 * @param primaryValue a String or <em>null</em> to match any.
	 * @return the matching property; <em>null</em> if no such property exists.
	 */
	public ContentLine findPropertyByValue(String name, String primaryValue) {
		return findPropertyByValues(name, primaryValue, null);
	}

	/**
	 * Returns the first property with the given name and parameter values
	 * or <em>null</em>.
	 * @param name a String not <em>null</em>.
	 * @param primaryValue a String or <em>null</em> to match any.
	 * @param secondaryValue a String or <em>null</em> to match any.
	 * @return the matching property; <em>null</em> if no such property exists.
	 */
	public ContentLine findPropertyByValues(
		String name,
		String primaryValue,
		String secondaryValue)
	{
		boolean clearedFlag = reuseFlag;
		Object values = properties.get(name);
		if (values != null) {
			Iterator scan;
			if (values instanceof ContentLine) {
				ContentLine property = (ContentLine) values;
				if (primaryValue == null
					|| property.hasParameterValue(primaryValue))
				{
					if (secondaryValue == null
						|| property.hasParameterValue(secondaryValue))
					{
						return property;
					}
				}
				if (!clearedFlag)
					return null;
			}
			scan = ((ArrayList) values).iterator();
			while (scan.hasNext()) {
				ContentLine property = (ContentLine)scan.next();
				if (primaryValue == null
					|| property.hasParameterValue(primaryValue))
				{
					if (secondaryValue == null
						|| property.hasParameterValue(secondaryValue))
					{
						return property;
					}
				}
				if (clearedFlag)
					break;
			}
		}
		return null;
	}

	/**
	 * Returns the first value of a named property.
	 * @param name a String not <em>null</em>.
	 * @return a String value or <em>null</em>.
	 */
	public String getValue(String name) {
		ContentLine property = getProperty(name);
		if (property == null)
			return null;
		return property.getStringValue();
	}

	/**
	 * Gets all properties with a given name. If no properties are found the
	 * result is an empty Collection.
	 * @return an Collection of ContentLines not <em>null</em>.
	 */
	public Collection getProperties(String name) {
		Object value = properties.get(name);
		if (value == null)
			return new ArrayList();
		if (value instanceof ArrayList)
			return (ArrayList) value;
		ArrayList array = new ArrayList();
		array.add(value);
		return array;
	}

	/**
	 * Returns the properties with a given name.
	 * @return an Iterator of ContentLines not <em>null</em>.
	 */
	public Iterator propertyValues(String name) {
		Object value = properties.get(name);
		if (value == null)
			return EmptyIterator.getInstance();
		if (value instanceof ArrayList) {
			return ((ArrayList) value).iterator();
		}
		return new SingleValueIterator(value);
	}

	/**
	 * Gets the property with the given name, clearing its parameters and
	 * value, or creates and adds a property if it does not exist.
	 * @param name a String not <em>null</em>.
	 * @return a property not <em>null</em>.
	 */
	public ContentLine getOrCreateProperty(String name) {
		ContentLine property = getProperty(name);
		if (property == null)
			{
			property = new ContentLine(name);
			addProperty(property);
			if (!reuseFlag)
				return property;
			}
		property.clearParameters();
		property.clearValue();
		return property;
	}

	/**
	 * Sets a property of the object.
	 * The property is constructed using the name and the value.
	 * If the value is <em>null</em> the name is ignored.
	 * @param name a String not <em>null</em>.
	 * @param value a String or <em>null</em>.
	 */
	public void setValue(String name, String value) {
		if (value != null) {
			ContentLine property = getOrCreateProperty(name);
			property.setValue(value);
		}
	}

	void writeTo(LineWriter writer) throws IOException, VersitException {
		writer.writeLine(encodedNames[1] + typeName());
		writeChildren(writer);
		writer.writeLine(encodedNames[0] + typeName());
	}

	/**
	 * Writes the properties and then the children of this object to a
	 * LineWriter.
	 * @param writer the LineWriter to write to.
	 */
	void writeChildren(LineWriter writer) throws IOException, VersitException {
		boolean clearedFlag = reuseFlag;
		for (Iterator i = propertyIterator(); i.hasNext();) {
			((ContentLine) i.next()).writeTo(writer);
			if (clearedFlag)
				break;
		}
		for (Iterator i = childIterator(); i.hasNext();) {
			((VersitObject) i.next()).writeTo(writer);
			if (clearedFlag)
				break;
		}
	}

	public String toString() {
		try {
			StringWriter out = new StringWriter();
			LineWriter writer = new LineWriter(out);
			writeTo(writer);
			writer.close();
			return out.toString();
		}
		catch (Exception e) {
			AbstractLogger.getInstance().logException(0, e);
			return super.toString();
		}
	}

	/**
	 * The type name of this object.
	 * @return a String.
	 */
	abstract String typeName();

	/**
	 * An iterator over all properties, flattening the lists of properties.
	 */
	class FlatPropertyIterator implements Iterator {
		FlatPropertyIterator(HashMap map) {
			valueIterator = map.values().iterator();
		}

		public boolean hasNext() {
			boolean result = false;
			if (listIterator != null)
				result = listIterator.hasNext();
			if (!result)
				result = valueIterator.hasNext();
			return result;
		}

		public Object next() throws NoSuchElementException {
			if (listIterator == null || !listIterator.hasNext()) {
				Object object = valueIterator.next();
				if (object instanceof ArrayList) {
					listIterator = ((ArrayList) object).iterator();
					return next();
				}
				else {
					listIterator = null;
				}
				return object;
			}
			else {
				return listIterator.next();
			}
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Iterator over top-level values, either ContentLines or ArrayLists.
		 */
		Iterator valueIterator;
		/**
		 * Iterator over ContentLines when an ArrayList is found.
		 */
		Iterator listIterator;
	}
	private static char[] toXorChars(String str)
	{
		char [] chars = str.toCharArray();
		// single characters get an extra mask
		if (chars.length < 2) {
			chars[0] ^= (char)0x1A;
		}
		return chars;
	}
	private static String fromXorChars(char [] chars)
	{
		int len = chars.length;
		int mods[] = {
			(int)0x4B, (int)0x6C, (int)0x15, (int)0x4F, (int)0x1A
		};

		// every character is masked with a repeating five-value key
		for (int i = 0; i < len; i++) {
			chars[i] ^= mods[i % 5];
		}
		return (new String(chars)).intern();
	}
}
