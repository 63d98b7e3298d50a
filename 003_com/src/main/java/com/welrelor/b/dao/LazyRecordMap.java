package com.welrelor.b.dao;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.util.UncheckedWrapperException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Map implementation which does all of its work through a RecordDao.
 * <p/>
 * The Map implementation is /not/ suitable to be shared between threads.
 */

public abstract class LazyRecordMap extends AbstractMap implements RecordRegistry, RecordIndex
{
	private RecordDao dao;
	private BaseEntity owner;
	private HashMap cache;
	private Set entries;
	private boolean loaded = false;

	public LazyRecordMap(RecordFinder inDao, BaseEntity inOwner)
	{
		this.dao = (RecordDao) inDao;
		this.owner = inOwner;
	}

	/**
	 * Key under which a record is stored in the map.
	 */
	protected abstract Object keyOf(Object inRecord) throws Exception;

	private void initCache()
	{
		if (cache == null)
		{
			cache = new HashMap();
			entries = new RecordSet(this, cache.entrySet());
		}
	}

	private void loadAll() throws Exception
	{
		int originalCount = RecordDao.passCount;

		if (!this.loaded)
		{
			try
			{
				initCache();

				List list = this.dao.findAll(this.owner);
				Iterator iterator = list.iterator();

				while (iterator.hasNext())
				{
					Object next = iterator.next();
					Object key = this.keyOf(next);
					cache.put(key, next);

					if (originalCount == 0) continue;
					break;
				}

				this.loaded = true;
			}
			catch (Exception e)
			{
				throw new UncheckedWrapperException(e);
			}
		}
	}

	/**
	 * Answer a view of the map for iterating, loading all records into the local cache first.
	 */
	public Set entrySet()
	{
		try
		{
			this.loadAll();
			return cache.entrySet();
		}
		catch (Exception e)
		{
			throw new UncheckedWrapperException(e);
		}
	}

	/**
	 * Size the collection, using the cached data if it's available. Otherwise query the full size.
	 */
	public int size()
	{
		try
		{
			if (this.loaded) return cache.size();
			else return this.dao.countOwned(this.owner);
		}
		catch (Exception e)
		{
			throw new UncheckedWrapperException(e);
		}
	}

	/**
	 * Save this record and update the local cache. A record previously stored under the same key is deleted.
	 *
	 * @param inRecord
	 * @return the record previously stored under the same key, or null
	 */
	public Object putRecord(EntityRecord inRecord)
	{
		try
		{
			Object key = this.keyOf(inRecord);
			this.loadAll();
			Object previous = this.cache.put(key, inRecord);

			this.dao.save(this.owner, inRecord);

			if (previous != null)
			{
				EntityRecord previousRecord = (EntityRecord) previous;
				this.dao.delete(this.owner, previousRecord);
			}

			return previous;
		}
		catch (Exception e)
		{
			throw new UncheckedWrapperException(e);
		}
	}

	/**
	 * The given key is ignored; the record is stored under its own key.
	 *
	 * @param inKey
	 * @param inRecord
	 * @return the record previously stored under the same key, or null
	 */
	public Object put(Object inKey, Object inRecord)
	{
		return this.putRecord((EntityRecord) inRecord);
	}

	public Object remove(Object inId)
	{
		try
		{
			this.loadAll();
			Object previous;

			if ((previous = this.cache.remove(inId)) != null)
			{
				EntityRecord EntityRecord = (EntityRecord) previous;
				this.dao.delete(this.owner, EntityRecord);
			}

			return previous;
		}
		catch (Exception e)
		{
			throw new UncheckedWrapperException(e);
		}
	}
}
