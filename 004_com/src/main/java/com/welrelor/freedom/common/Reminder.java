package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * Reminding information that is common to all types of item that can have
 * reminders (e.g. events and tasks).
 *  
 */
public abstract class Reminder implements Serializable {
	/**
	 * The time before the item at which to remind the user.
	 */
	public long remindTimeBefore;
}
