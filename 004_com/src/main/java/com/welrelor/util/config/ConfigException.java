/*
 * Checked exception for configuration errors; it also holds the static trace flag that the config
 * classes read.
 */
package com.welrelor.util.config;

public class ConfigException extends java.lang.Exception {

	public ConfigException(String s) {
		super(s);
	}
	
	public static boolean trace;
}
