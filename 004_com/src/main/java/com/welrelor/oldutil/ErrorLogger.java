/*
 * Contract for reporting exceptions and plain text messages to a log.
 */
package com.welrelor.oldutil;

public interface ErrorLogger {
	public void logException(Exception ex);
	public void logMessage(String msg);
}
