/*
 * Wraps a map's entries so that removal through the iterator calls the map's remove, which unlinks
 * the child. Iteration walks a copy.
 */
package com.welrelor.persistency.lazy;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class EntrySet extends AbstractSet {
		Set set;
		PersistentMap map;
		
		public int size() {
			return set.size();
		}
		
	 	public Iterator iterator()  {
			return new EntryIterator(this);
		}

		
		public EntrySet(PersistentMap map, Set set) {
			this.set = set;
			this.map = map;
		}
	}
