package com.welrelor.db.relation;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.orm.query.QueryCore;
import com.welrelor.util.WrappedThrowable;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The records related to an owner record, by their key (getKey): the rows of the relation, a query
 * whose one parameter is the owner's id, read each time the map is read.
 */
public abstract class RelationMap extends AbstractMap
{
	private QueryCore relation;
	private DbRecord owner;

	public RelationMap(QueryCore relation, DbRecord owner)
	{
		this.relation = relation;
		this.owner = owner;
	}

	/**
	 * The key of a related record in this map.
	 */
	protected abstract Object getKey(DbRecord record) throws Exception;

	public Set entrySet()
	{
		try
		{
			QueryExecutor executor = relation.prepare();
			executor.setLong(1, owner.getId());
			LinkedHashMap records = new LinkedHashMap();
			for (Iterator i = executor.fetchAll().iterator(); i.hasNext();)
			{
				DbRecord record = (DbRecord) i.next();
				records.put(getKey(record), record);
			}
			return records.entrySet();
		}
		catch (Exception e)
		{
			throw new WrappedThrowable(e);
		}
	}
}
