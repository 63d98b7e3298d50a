/*
 * Hashtable whose get lowercases String keys before lookup, so entries must be stored under
 * lowercase keys to be found.
 */
package com.welrelor.util;

import java.util.Hashtable;

public class CaseInsensitiveMap extends Hashtable {

	@Override
	public Object get(Object key) {
		if (key != null && key instanceof String) {
			return super.get(((String) key).toLowerCase());
		} 
		return super.get(key);
	}
}
