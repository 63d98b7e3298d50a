package com.welrelor.versit;

import com.welrelor.util.SingleIterator;
import com.welrelor.util.EmptyIterator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public abstract class VersitObject implements Serializable {

	Vector children;
	// property name -> a Property, or an ArrayList of Properties
	HashMap properties = new HashMap();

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

	abstract void writeBody(VersitWriter writer) throws IOException, VersitException;
	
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

	public Iterator getProperties(String name) {
		Object prop = properties.get(name);
		if (prop == null) return EmptyIterator.getInstance();
		if (prop instanceof ArrayList) return ((ArrayList)prop).iterator();
		return new SingleIterator(prop);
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
	
	/**
	 * With several properties of one name, the first one added is returned.
	 */
	public Property getProperty(String name) {
		Object prop = properties.get(name);
		if (prop == null) return null;
		if (prop instanceof Property) {
			return (Property)prop;
		} else {
			return (Property)((ArrayList)prop).get(0);
		}
	}

	public Iterator allProperties() {
		return new ValueIterator(this, properties);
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
	}

	public Iterator getChildren() {
		if (children == null) return EmptyIterator.getInstance();
		return children.iterator();
	}
}
