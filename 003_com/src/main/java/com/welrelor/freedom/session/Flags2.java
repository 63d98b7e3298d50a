/*
 * One process-wide boolean switch, kept in a public static field.
 */
package com.welrelor.freedom.session;

public class Flags2 {
	public static boolean enabled;
}
