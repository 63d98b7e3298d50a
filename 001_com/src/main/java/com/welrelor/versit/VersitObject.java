package com.welrelor.versit;

import com.welrelor.util.SingleIterator;
import com.welrelor.util.EmptyIterator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public abstract class VersitObject implements Serializable {

	/**
	 * The parent object (may be null).
	 */
	VersitObject parent;

	Vector children;
	// property name -> a Property, or an ArrayList of Properties
	HashMap properties = new HashMap();

	/**
	 * Checked by the loops of the content-line classes; normally false.
	 */
	public static boolean reuseFlag = false;

	public String toString() {
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (Iterator values = allProperties(); values.hasNext();) {
			if (first) {
				first = false;
			} else {
				buf.append(';');
			}
			buf.append(values.next().toString());
		}
		return buf.toString();
	}

	/**
	 * Writes all properties, in the map's unspecified order, and then each child through its own
	 * writeBody.
	 */
	void writeTo(VersitWriter writer) throws IOException, VersitException {
		for (Iterator properties = allProperties(); properties.hasNext();) {
			((Property)properties.next()).writeTo(writer);
		}
		for (Iterator children = getChildren(); children.hasNext();) {
			((VersitObject)children.next()).writeBody(writer);
		}

	}

	/**
	 * Writes the object between the begin and end lines of its type name (names hidden, in EncodedNames).
	 */
	void writeBody(VersitWriter writer) throws IOException, VersitException {
		writer.writeLine(EncodedNames.encodedNames[1] + typeName());
		writeTo(writer);
		writer.writeLine(EncodedNames.encodedNames[0] + typeName());
	}

	/**
	 * Writes the object between the begin and end lines of its type name to a LineWriter.
	 */
	void writeTo(LineWriter writer) throws IOException, VersitException {
		writer.writeLine(EncodedNames.encodedNames[1] + typeName());
		writeChildren(writer);
		writer.writeLine(EncodedNames.encodedNames[0] + typeName());
	}

	/**
	 * Writes the properties and then the children of this object to a LineWriter.
	 */
	void writeChildren(LineWriter writer) throws IOException, VersitException {
		for (Iterator i = allProperties(); i.hasNext();) {
			((ContentLine) i.next()).writeTo(writer);
		}
		for (Iterator i = getChildren(); i.hasNext();) {
			((VersitObject) i.next()).writeTo(writer);
		}
	}

	/**
	 * The type name of this object, as in its begin line.
	 */
	abstract String typeName();
	
	/**
	 * An existing property is reused with its parameters and values cleared. When several share
	 * the name, only the first is cleared.
	 */
	public Property getOrAddProperty(String name) {
		Property p = getProperty(name);
		if (p == null) {
			p = new Property(name);
			addProperty(p);
		} else {
			p.clearParameters();
			p.clearValue();
		}
		return p;
	}

	/**
	 * Gets the property with the given name, clearing its parameters and value, or creates and
	 * adds a content line if it does not exist.
	 */
	public ContentLine getOrCreateProperty(String name) {
		ContentLine property = getProperty(name);
		if (property == null) {
			property = new ContentLine(name);
			addProperty(property);
			return property;
		}
		property.clearParameters();
		property.clearValue();
		return property;
	}

	/**
	 * Sets a property to a value; a null value is ignored.
	 */
	public void setValue(String name, String value) {
		if (value != null) {
			getOrCreateProperty(name).setValue(value);
		}
	}

	/**
	 * Returns the first value of a named property, or null.
	 */
	public String getValue(String name) {
		Property property = getProperty(name);
		if (property == null)
			return null;
		return property.getStringValue();
	}

	public Iterator propertyValues(String name) {
		Object prop = properties.get(name);
		if (prop == null) return EmptyIterator.getInstance();
		if (prop instanceof ArrayList) return ((ArrayList)prop).iterator();
		return new SingleIterator(prop);
	}

	/**
	 * All properties of a name; an empty collection when there are none.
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
	 * Renames all of the properties with a given name.
	 */
	public void renameProperty(String oldName, String newName) {
		Collection renamed = getProperties(oldName);
		properties.remove(oldName);
		for (Iterator i = renamed.iterator(); i.hasNext();) {
			Property property = (Property)i.next();
			property.setName(newName);
			addProperty(property);
		}
	}

	/**
	 * Returns the first property of that name whose parameter values include both p1 and p2. A
	 * null criterion matches any property.
	 */
	public Property findProperty(String name, String p1, String p2) {
		Object props = properties.get(name);
		if (props != null) {
			if (props instanceof Property) {
				Property prop = (Property)props;
				if ((p1 == null || prop.hasParameterValue(p1)) &&
					(p2 == null || prop.hasParameterValue(p2))) {
					return prop;
				}
			} else {
				for (Iterator it = ((ArrayList)props).iterator(); it.hasNext();) {
					Property prop = (Property)it.next();
					if ((p1 == null || prop.hasParameterValue(p1)) &&
					(p2 == null || prop.hasParameterValue(p2))) {
						return prop;
					}					
				}
			}
		}
		return null;
	}
	
	public Property findProperty(String name, String p1) {
		return findProperty(name, p1, null);
	}

	public ContentLine findPropertyByValues(String name, String primaryValue, String secondaryValue) {
		return (ContentLine)findProperty(name, primaryValue, secondaryValue);
	}

	public ContentLine findPropertyByValue(String name, String primaryValue) {
		return (ContentLine)findProperty(name, primaryValue, null);
	}

	/**
	 * Returns findPropertyByValue(name, type) or, if that fails, getProperty(name).
	 */
	public ContentLine getPropertyOrFirst(String name, String type) {
		ContentLine property = findPropertyByValue(name, type);
		if (property == null) {
			property = getProperty(name);
		}
		return property;
	}

	/**
	 * Returns findPropertyByValues(name, type, value) or, if that fails,
	 * getPropertyOrFirst(name, type).
	 */
	public ContentLine getPropertyWithValues(String name, String type, String value) {
		ContentLine property = findPropertyByValues(name, type, value);
		if (property == null)
			property = getPropertyOrFirst(name, type);
		return property;
	}

	/**
	 * Returns findPropertyByValues(name, primaryType, secondaryType) or, if that fails,
	 * findPropertyByValue(name, primaryType).
	 */
	public ContentLine getPropertyOrSecondary(String name, String primaryType, String secondaryType) {
		ContentLine property = findPropertyByValues(name, primaryType, secondaryType);
		if (property == null) {
			property = findPropertyByValue(name, primaryType);
		}
		return property;
	}
	
	/**
	 * With several properties of one name, the first one added is returned, as the property
	 * class the caller holds (Property, or ContentLine for objects made of content lines).
	 */
	public <T extends Property> T getProperty(String name) {
		Object prop = properties.get(name);
		if (prop == null) return null;
		if (prop instanceof Property) {
			return (T)prop;
		} else {
			return (T)((ArrayList)prop).get(0);
		}
	}

	public Iterator allProperties() {
		return new ValueIterator(this, properties);
	}

	public Iterator propertyIterator() {
		return allProperties();
	}
	/**
	 * The first property of a name is stored bare. A second one promotes the entry to an
	 * ArrayList, so a list always holds at least two.
	 */
	public void addProperty(Property prop) {
		String name = prop.name;
		Object val = properties.get(name);
		if (val == null) {
			properties.put(name, prop);
		} else {
			ArrayList arr;
			if (val instanceof Property) {
				arr = new ArrayList();
				arr.add(val);
				properties.put(name, arr);
			} else {
				arr = (ArrayList)val;
			}
			arr.add(prop);
		}
	}

	public void addChild(VersitObject obj) {
		if (children == null) {
			children = new Vector();
		}
		children.add(obj);
		obj.parent = this;
	}

	/**
	 * Returns the first child with a given type name, or null.
	 */
	public VersitObject findChild(String typeName) {
		for (Iterator i = getChildren(); i.hasNext();) {
			VersitObject child = (VersitObject) i.next();
			if (child.typeName().equals(typeName))
				return child;
		}
		return null;
	}

	public Iterator getChildren() {
		if (children == null) return EmptyIterator.getInstance();
		return children.iterator();
	}

	public Iterator childIterator() {
		return getChildren();
	}

	/**
	 * The begin and end line names of the content-line classes, hidden as 004's copy of this class
	 * holds them; kept apart so that the classes that do not use them load without them.
	 */
	static class EncodedNames {
	private static String encodedNames[] = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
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
}
