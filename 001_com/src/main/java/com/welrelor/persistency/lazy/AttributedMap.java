/*
 * Maps attribute strings to children of an owner. It loads the whole map through loadMap on first
 * use and mirrors each put and remove into the link table.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedRuntimeException;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class AttributedMap extends AbstractMap implements PersistentMap {
	private Map delegate;
	private Set entries;
	private PersistentObject owner;
	private AttributedRelationLoader loader;
	
	public Object remove(Object key) {
		try {
		ensureLoaded();
		Object result = delegate.remove(key);
		if (result != null) {
			SqlPersistentObject x = (SqlPersistentObject)result;
			loader.unlink(owner, x);
		}
			return result;
		} catch (Exception e){
			throw new WrappedRuntimeException(e);
		}

	}

	public Object put(Object key, Object value) {
		try {
		ensureLoaded();
		// A child put again under its own key is unlinked and then linked anew. The key must be a
		// String and the value a SqlPersistentObject, or the casts fail.
		Object result = delegate.put(key, value);
		if (result != null) {
			SqlPersistentObject x = (SqlPersistentObject)result;
			loader.unlink(owner, x);
		}
		loader.linkWithAttr(owner, (SqlPersistentObject)value, (String)key);
		
		return result;

		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}

	public Set entrySet()  {
		try {
		ensureLoaded();
		return entries;
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}
	
	private void ensureLoaded() throws Exception {
		if (delegate == null) {
			// delegate stays null until this succeeds, so a failed load is retried on the next
			// call.
			delegate = loader.loadMap(owner);
			entries = new EntrySet(this, delegate.entrySet());
		}
	}

	public AttributedMap(AttributedRelationLoader loader, PersistentObject owner){
		this.loader = loader;
		this.owner = owner;
	}


}
