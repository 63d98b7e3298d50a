package com.welrelor.freedom.cache;

/**
 * The TickListener interface defines the method used for time tick
 * notifications
 */
public interface TickListener
{
	/**
	 * The time arrives as a long; an exception thrown here reaches whoever delivers the tick.
	 */
	public void tick(long time)
		throws Exception;
}
