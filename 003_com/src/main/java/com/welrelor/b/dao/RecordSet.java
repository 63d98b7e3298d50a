/*
 * Wraps a map's entry set so that removing through its iterator also calls remove(key) on the
 * owning RecordIndex, letting that map run its own removal logic as well.
 */
package com.welrelor.b.dao;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Entry set view whose iterator, on remove(), also removes the entry's key from the owning map.
 */

public class RecordSet extends AbstractSet
{
	RecordIndex map;
	Set entries;

	class EntryIterator implements Iterator
	{
		Iterator delegate;
		Map.Entry current;

		EntryIterator()
		{
			this.delegate = entries.iterator();
		}

		public boolean hasNext()
		{
			return this.delegate.hasNext();
		}

		public Object next()
		{
			return this.current = (Map.Entry) this.delegate.next();
		}

		public void remove()
		{
			// Does nothing if next() has not been called yet or if remove() already ran for this
			// entry; the key comes from the entry that next() saved.
			if (this.current != null)
			{
				this.delegate.remove();
				map.remove(this.current.getKey());
				this.current = null;
			}
		}
	}

	public RecordSet(RecordIndex inMap, Set inEntries)
	{
		this.entries = inEntries;
		this.map = inMap;
	}

	public Iterator iterator()
	{
		return new EntryIterator();
	}

	public int size()
	{
		return this.entries.size();
	}
}
