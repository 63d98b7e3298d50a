/*
 * An ArrayList tied to an owner entity. Each overridden change (set, add, index remove, clear,
 * addAll) calls owner.delete() before the change is applied, so the owner is called even if the
 * change then fails. Example: add(5, x) on a two-element list calls delete() and then throws
 * IndexOutOfBoundsException.
 */
package com.welrelor.b.entity;

import com.welrelor.data.BaseEntity;

import java.util.ArrayList;
import java.util.Collection;

public class ChangeTrackingList extends ArrayList
{
	/**
	 * Transient, so it is not written when the list is serialized.
	 */
	private transient BaseEntity owner;

	public ChangeTrackingList(BaseEntity inOwner)
	{
		this.owner = inOwner;
	}

	public Object set(int index, Object element)
	{
		owner.delete();
		return super.set(index, element);
	}

	public boolean add(Object o)
	{
		owner.delete();
		return super.add(o);
	}

	public void add(int index, Object element)
	{
		owner.delete();
		super.add(index, element);
	}

	public Object remove(int index)
	{
		owner.delete();
		return super.remove(index);
	}

	public void clear()
	{
		owner.delete();
		super.clear();
	}

	public boolean addAll(Collection c)
	{
		owner.delete();
		return super.addAll(c);
	}

	public boolean addAll(int index, Collection c)
	{
		owner.delete();
		return super.addAll(index, c);
	}
}
