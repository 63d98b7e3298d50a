package com.welrelor.freedom.cache;

/**
 * The ExpiryListener interface is the method to handle expiry of a particular
 * item.
 */
public interface ExpiryListener
{
	/**
	 * The expired item is named only by its long id, not by the item itself.
	 */
	public void expire(long id)
		throws Exception;
}
