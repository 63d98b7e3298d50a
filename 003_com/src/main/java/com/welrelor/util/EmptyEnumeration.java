package com.welrelor.util;

import java.util.Enumeration;

/**
 * Uses the Singleton pattern to avoid generating a new instance of the empty Enumeration.
 */

public class EmptyEnumeration implements Enumeration {

	private static EmptyEnumeration instance = new EmptyEnumeration ();
	
	private EmptyEnumeration () {}
	
	public static Enumeration getInstance () {
		return instance;
	}
	
	
	/**
	 * Always false: this Enumeration has no elements.
	 */
	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		return null;
	}

}
