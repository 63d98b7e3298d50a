package com.welrelor.model;

/**
 * Entity with a long position and an int priority, plus constants LOWEST and HIGHEST equal to -1
 * and 1.
 */
public class Ordered extends Entity {
	private long position;
	private int priority;
	public static final int LOWEST=-1, HIGHEST=1;

	public long getPosition() {
		return position;
	}
	public void setPosition(long position) {
		this.position = position;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
