/*
 * Serializable log record of a timestamp, an int level and a message, all filled by the
 * constructor.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A log entry.
 */
public class LogEntry implements Serializable
{
	public int level;
	public long timestamp;
	public String message;
	
	public LogEntry(long timestamp, int level, String message)
	{
		this.timestamp = timestamp;
		this.level = level;
		this.message = message;
	}

}
