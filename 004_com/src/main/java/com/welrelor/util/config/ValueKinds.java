/*
 * String constants naming the kinds of configuration entries and values.
 */
package com.welrelor.util.config;

public interface ValueKinds {
	public static final String KIND_VARIABLE = "variable";
	public static final String KIND_GROUP    = "group";
	public static final String KIND_PROPERTY = "property";
	public static final String KIND_CHARS    = "chars";
	public static final String KIND_NUMBER   = "number";
}
