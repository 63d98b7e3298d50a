/*
 * Global switch: when false, the servlet answers 403 and starts no cleaner.
 */
package com.welrelor.freedom.xmpphttp;

public class Flags
{

	public static boolean enabled;
}
