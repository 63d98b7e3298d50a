/*
 * A unit of work that returns a long and may throw any exception.
 */
package com.welrelor.util;

public interface LongTask {
	long compute() throws Exception;
}
