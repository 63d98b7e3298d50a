/*
 * Serializable, immutable record of a label, a level from 0 to 2, a timestamp and a delay.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class Lease implements Serializable
{

	public static final int LEVEL_HIGH = 2;

	public static final int LEVEL_MEDIUM = 1;
	
	public static final int LEVEL_LOW = 0;
	
	private long timestamp;
	private int level;
	private String label;
	private long delay;

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getLevel()
	{
		return level;
	}

	public String getLabel()
	{
		return label;
	}

	public long getDelay()
	{
		return delay;
	}

	public Lease(String label, int level, long delay, long timestamp)
	{
		// Chains to the three-argument constructor, which sets the delay to 0, then overwrites the
		// delay with the given value.
		this(label, level, timestamp);
		this.delay = delay;
	}

	public Lease(String label, int level, long timestamp)
	{
		this.label = label;
		this.level = level;
		this.timestamp = timestamp;
		delay = 0L;
	}

}
