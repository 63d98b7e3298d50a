package com.welrelor.freedom.cache;

import com.welrelor.util.TypedProperties;

/**
 * The NameDescriber is the interface implemented to describe an item based on
 * its properties.
 *
 */
public interface NameDescriber
{
	/**
	 * The description comes only from the given properties; failure is reported by throwing.
	 */
	public String describe(TypedProperties props)
		throws Exception;
}
