/*
 * Contract for objects that let StreamListener instances subscribe and unsubscribe.
 */
package com.welrelor.oldutil;

public interface ListenerRegistry {

	public void addListener(StreamListener listener);
	public void removeListener(StreamListener listener);
}
