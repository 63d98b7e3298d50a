package com.welrelor.persistency.lazy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Removing an entry also calls map.remove with its key, so the owning map sees the removal.
 */
class EntryIterator implements java.util.Iterator {
	Iterator iterator;
	Map.Entry current;
	private final EntrySet entrySet;
	
	public void remove() {
		// A second remove without next() is ignored rather than throwing.
		if (current != null) {
			entrySet.map.remove(current.getKey());
			current = null;
		}
	}
	
	public Object next() {
		current = (Map.Entry) iterator.next();
		return current;
	}
	
	public boolean hasNext() {
		return iterator.hasNext();
	}

	EntryIterator(EntrySet entrySet)  {
		this.entrySet = entrySet;
		// A copy, so map.remove can take the entry out of the map itself and unlink its child.
		this.iterator = new ArrayList(entrySet.set).iterator();
	}
}
