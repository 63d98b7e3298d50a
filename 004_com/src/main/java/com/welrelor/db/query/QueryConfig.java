package com.welrelor.db.query;

import com.welrelor.db.DbRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A query whose rows are records: read by a row mapper where it has one, else taken from the
 * records already loaded or read into a new record.
 */
public abstract class QueryConfig extends QueryContext
{
	public interface RowMapper
	{
		DbRecord readFrom(ResultSet row) throws Exception;
	}

	public interface RecordCache
	{
		Object get(long id) throws Exception;
	}

	protected abstract RowMapper rowMapper() throws Exception;

	protected abstract RecordCache cache() throws Exception;

	protected abstract DbRecord newRecord() throws Exception;

	/**
	 * Runs this query with the given statement.
	 */
	protected QueryExecutor execute(PreparedStatement statement) throws Exception
	{
		return new SelectQuery(this, statement);
	}
}
