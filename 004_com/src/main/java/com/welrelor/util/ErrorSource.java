/*
 * Exposes a Throwable held by the implementing object.
 */
package com.welrelor.util;

public interface ErrorSource {
	Throwable getThrowable();
}
