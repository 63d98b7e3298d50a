/*
 * Declares a single accessor for the Throwable that an implementing object carries.
 */
package com.welrelor.util;

public interface ErrorSource
{
	public Throwable getThrowable();
	
}
