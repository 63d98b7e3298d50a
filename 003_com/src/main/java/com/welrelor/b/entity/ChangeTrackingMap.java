/*
 * owner.delete() runs before the HashMap operation is applied, even when that operation changes
 * nothing, such as removing a missing key. keySet, values and entrySet call it only once, when the
 * view is handed out. Later changes made through those views or their iterators go straight to the
 * HashMap without another call.
 */
package com.welrelor.b.entity;

import com.welrelor.data.BaseEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap that notifies its owner before every change and before handing out any view.
 */

public class ChangeTrackingMap extends HashMap
{
	private transient BaseEntity owner;

	public ChangeTrackingMap(BaseEntity inOwner)
	{
		this.owner = inOwner;
	}

	public Object put(Object key, Object value)
	{
		this.owner.delete();
		return super.put(key, value);
	}

	public Object remove(Object key)
	{
		this.owner.delete();
		return super.remove(key);
	}

	public void putAll(Map state)
	{
		this.owner.delete();
		super.putAll(state);
	}

	public void clear()
	{
		this.owner.delete();
		super.clear();
	}

	public Set keySet()
	{
		this.owner.delete();
		return super.keySet();
	}

	public Collection values()
	{
		this.owner.delete();
		return super.values();
	}

	public Set entrySet()
	{
		this.owner.delete();
		return super.entrySet();
	}
}
