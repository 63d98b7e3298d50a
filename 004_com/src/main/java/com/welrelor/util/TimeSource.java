/*
 * Supplies a time in milliseconds through getMillis; implementations choose the clock.
 */
package com.welrelor.util;

public interface TimeSource
{
	public long getMillis();
}
