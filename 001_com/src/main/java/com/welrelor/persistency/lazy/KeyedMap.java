/*
 * A map that adds a persistent child under a key it derives itself.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.SqlPersistentObject;

import java.util.Map;

public interface KeyedMap extends Map	{	
	Object store(SqlPersistentObject child);
}
