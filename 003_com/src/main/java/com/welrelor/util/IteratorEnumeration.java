/*
 * Adapts an Iterator to the older Enumeration interface by passing each call straight through to
 * the wrapped iterator.
 */
package com.welrelor.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration implements Enumeration
{
	private Iterator iterator;
	
	public IteratorEnumeration(Iterator iterator)
	{ this.iterator = iterator; }
	
	public boolean hasMoreElements()
	{ return iterator.hasNext(); }
	
	public Object nextElement()
	{ return iterator.next(); }
	
}
