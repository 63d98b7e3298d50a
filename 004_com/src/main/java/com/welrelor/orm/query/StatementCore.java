package com.welrelor.orm.query;

import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;

/**
 * A query whose rows are records, the record class given by createRecord() or the registry
 * that reads the rows by getSchemaTable().
 */
public abstract class StatementCore extends QueryCore
{
	protected DbRecord createRecord() throws Exception
	{
		return super.createResult();
	}

	protected RecordRegistry getSchemaTable() throws Exception
	{
		return null;
	}

	protected DbRecord createResult() throws Exception
	{
		return createRecord();
	}

	protected RecordRegistry registry() throws Exception
	{
		return getSchemaTable();
	}

	public QueryExecutor createQuery() throws Exception
	{
		return prepare();
	}
}
