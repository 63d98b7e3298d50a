package com.welrelor.freedom.cache;

/**
 * The Refreshable interface prefaces a class with a refresh method def
 *
 */
public interface Refreshable
{
	/**
	 * Takes no arguments, so a refresh works only from state the implementation already holds.
	 */
	public void refresh()
		throws Exception;
}
