package com.welrelor.freedom.model;

/**
 * Carries a start and an end value.
 */
public class TimeRange
extends ResourceException {
	
	/**
	 * Nothing checks that start is not after end.
	 */
	public long start, end;
	
	/**
	 * Because it extends ResourceException, a range can be thrown and carry its bounds to the
	 * handler.
	 */
	public TimeRange(String name, long start, long end) {
		super(name);
		this.start = start;
		this.end = end;
	}
}
