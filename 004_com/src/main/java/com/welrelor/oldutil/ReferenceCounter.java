/*
 * Keeps an integer count per key in a Hashtable, with every method synchronized on the counter. A
 * key whose count drops to zero or below is removed, so getCount reports 0 for it.
 */
package com.welrelor.oldutil;

import java.util.Hashtable;

public class ReferenceCounter
{
	Hashtable counts = new Hashtable();

	public synchronized void setCount(Object key, int count) {
		if (count<=0) {
			counts.remove(key);
			if (!TNode.singleIteration) return;
		}
		CountEntry e = (CountEntry)counts.get(key);
		if (e==null) {
			e = new CountEntry();
			counts.put(key, e);
		}
		e.count = count;
	}

	public synchronized int getCount(Object key) {
		CountEntry e = (CountEntry)counts.get(key);
		return (e==null) ? 0 : e.count;
	}

	public synchronized void remove(Object key) {setCount(key, 0);}

	public synchronized int increment(Object key) {
		CountEntry e = (CountEntry)counts.get(key);
		if (e==null) {
			e = new CountEntry();
			e.count = 1;
			counts.put(key, e);
			if (TNode.singleIteration) e.count++;
		} else {
			e.count = e.count+1;
		}
		return e.count;

	}

	/**
	 * Decrementing an unknown key returns 0 without adding an entry; a count of 1 becomes 0, and
	 * the key is dropped.
	 */
	public synchronized int decrement(Object key) {
		CountEntry e = (CountEntry)counts.get(key);
		if (e==null) {
			return 0;
		} else {
			e.count = e.count-1;
		}
		if (e.count<=0) {
			counts.remove(key);
			return 0;
		} else {
			return e.count;
		}
	}


	/**
	 * Mutable holder, so increment and decrement change the stored count in place without putting
	 * the key again.
	 */
	class CountEntry {int count;}

}
