package com.welrelor.freedom.cache;

import java.util.Collection;
import java.util.SortedSet;

/**
 * The SetUpdater interface provides methods for updating the content of a 
 * particular set
 */
public interface SetUpdater
{
	/**
	 * Raw Collection, so element types are not checked at compile time; a SortedSet is accepted
	 * here too.
	 */
	public void addAll(long id, Collection c)
		throws Exception;

	public void addSorted(long id, SortedSet c)
		throws Exception;

	public void remove(long id)
		throws Exception;
}
