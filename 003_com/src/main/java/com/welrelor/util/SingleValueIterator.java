package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Simple iterator that works with singleton objects
 * 
 */
public class SingleValueIterator implements Iterator {
	/**
	 * The one value
	 */
	private Object value;
	
	/**
	 * boolean of whether or not it has more entries
	 */
	boolean hasMore;
	
	/**
	 * Constructor 
	 * @param value the single value to return
	 */
	public SingleValueIterator(Object value) {
		this.value = value;
		hasMore = true;
	}

	/** @see Iterator#hasNext() */
	public boolean hasNext() {		
		return hasMore;
	}

	/** @see Iterator#next() */
	public Object next() throws NoSuchElementException {
		if (hasMore) {
			hasMore = false;
			return value;			
		} else {
			throw new NoSuchElementException();
		}
	}

	/** @see Iterator#remove() */
	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
