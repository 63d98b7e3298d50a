/*
 * Yields every element of the first Enumeration and then every element of the second; advance
 * moves current from first to second only once, and after that it reports no further source.
 */
package com.welrelor.util;

import java.util.Enumeration;

public class ChainedEnumeration implements Enumeration {

	private Enumeration first;
	private Enumeration second;
	private Enumeration current;

	public ChainedEnumeration(Enumeration first, Enumeration second) {
		this.first = first;
		this.second = second;
		current = first;
	}

	private boolean advance() {
		if (current == first) {
			current = second;
			return true;
		}
		return false;
	}

	public boolean hasMoreElements() {
		while (! current.hasMoreElements()) {
			if (! advance()) {
				return false;
			}
		}
		return true;
	}

	public Object nextElement() {
		// Called first so that an exhausted first enumeration is skipped before the element is
		// taken.
		hasMoreElements();
		return current.nextElement();
	}


}
