/*
 * Supplies one shared collection that always reports size zero and iterates through
 * EmptyIterator's shared instance.
 */
package com.welrelor.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Represents an empty collection. 
 */
public class EmptyCollection extends AbstractCollection {
	
	/**
	 * Instance returned by every getInstance call.
	 */
	private static EmptyCollection EMPTY = new EmptyCollection();
	
	@Override
	public int size() { return 0; }
	@Override
	public Iterator iterator(){ return EmptyIterator.getInstance(); }
	
	public static EmptyCollection getInstance(){ return EMPTY; }
	
}
