/*
 * Callback subtype whose only action, execute, may throw any exception.
 */
package com.welrelor.util;

public interface Task extends Callback {

	public abstract void execute() throws Exception;
}
