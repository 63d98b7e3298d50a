/*
 * Presents two iterators as one sequence: elements come from the first until it runs out, then
 * from the second, with a single switch-over and no way back.
 */
package com.welrelor.util;

import java.util.Iterator;

public class ChainedIterator implements Iterator {

	private Iterator first;
	private Iterator second;
	private Iterator current;

	public ChainedIterator(Iterator first, Iterator second) {
		this.first = first;
		this.second = second;
		current = first;
	}

	private boolean advance() {
		if (current == first) {
			current = second;
			return true;
		} else {
			return false;
		}
	}

	public boolean hasNext() {
		while (true) {
			if (current.hasNext())
				return true;
			if (!advance())
				return false;
		}
	}

	public Object next() {
		// Called for its side effect: an exhausted first iterator is swapped for the second before
		// next is taken.
		hasNext();
		return current.next();
	}

	public void remove() {
		current.remove();
	}

}
