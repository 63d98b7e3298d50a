/*
 * Source of a single long value whose lookup may throw any exception.
 */
package com.welrelor.util;

public interface LongProvider {
	long getValue() throws Exception;
}
