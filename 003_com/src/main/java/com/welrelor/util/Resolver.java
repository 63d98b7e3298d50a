package com.welrelor.util;

/**
 * Looks up an object for the given string.
 */
public interface Resolver {
	public Object lookup(String s) throws Exception;
}
