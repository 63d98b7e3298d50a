package com.welrelor.util;

/**
 * Supplies one object per call. get may throw any checked exception.
 */
public interface ThrowingSupplier 
{
	Object get() throws Exception;
}
