/*
 * Walks the properties map's values one Property at a time, stepping into each ArrayList entry.
 * Order across names follows the HashMap and is unspecified, while entries under one name keep
 * their insertion order.
 */
package com.welrelor.versit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates over the map's values, flattening entries that are ArrayLists
class ValueIterator implements Iterator {

	Iterator nestedIterator;
	Iterator valueIterator;

	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}


	public Object next() throws NoSuchElementException {
		if (nestedIterator != null && nestedIterator.hasNext()) {
			return nestedIterator.next();
		}

		Object val = valueIterator.next();
		if (val instanceof ArrayList) {
			nestedIterator = ((ArrayList)val).iterator();
			// Recursing returns the list's first element through the branch above.
			return next();
		}
		nestedIterator = null;

		return val;
	}


	public boolean hasNext() {
		boolean ret = false;
		if (nestedIterator != null) {
			ret = nestedIterator.hasNext();
		}
		if (!ret) {
			// An exhausted list falls back to the next map entry.
			ret = valueIterator.hasNext();
		}
		return ret;
	}

	ValueIterator(VersitObject obj, HashMap values) {
		this.valueIterator = values.values().iterator();
	}

}
