/*
 * ClassLoader subclass that adds nothing, so it keeps ClassLoader's default behaviour.
 */
package com.welrelor.oldutil;

public class SimpleClassLoader
	extends ClassLoader
{
}
