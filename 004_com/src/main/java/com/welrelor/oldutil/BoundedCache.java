/*
 * Keeps key/value pairs in an ObjectQueue and finds them by key. When a put pushes the queue past
 * capacity, one entry is dequeued.
 */
package com.welrelor.oldutil;

public class BoundedCache {
		int capacity;
	public BoundedCache(int theCapacity) {
		capacity=theCapacity;
	}
	class CacheEntry {
		Object key,value;

		/**
		 * Equality rests on the key alone, so the key-only probe built in get can match a stored
		 * entry.
		 */
		public boolean equals(Object rhs) {
			if (rhs instanceof CacheEntry) {
				CacheEntry crhs=(CacheEntry)rhs;
				return key.equals(crhs.key);
			} else return false;
		}
	}
	public void put(Object key, Object value) {
		CacheEntry ce=new CacheEntry();
		ce.key=key;
		ce.value=value;
		entries.enqueue(ce);
		if (entries.size()>capacity) {
			entries.dequeue();
		}
	}

	public Object get(Object key) {
		CacheEntry probe=new CacheEntry();
		probe.key=key;
		CacheEntry match=(CacheEntry)entries.find(probe);
		return match==null?null:match.value;
	}

	ObjectQueue entries=new ObjectQueue();
}
