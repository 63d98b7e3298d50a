package com.welrelor.db.query;

import com.welrelor.db.DbRecord;
import com.welrelor.db.ResultCursor;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * A query bound to its prepared statement.
 */
abstract class BaseQuery extends StatementParams implements QueryExecutor
{
	protected QueryContext context;

	BaseQuery(QueryContext context, PreparedStatement statement) throws Exception
	{
		super(statement);
		this.context = context;
	}

	PreparedStatement prepare()
	{
		return getStatement();
	}

	public List fetchAll() throws Exception
	{
		List rows = new ArrayList();
		ResultCursor cursor = openCursor();
		while (cursor.hasNext())
			rows.add(cursor.next());
		return rows;
	}

	/**
	 * The first record of the result, or null.
	 */
	public DbRecord newRow() throws Exception
	{
		ResultCursor cursor = openCursor();
		DbRecord row = cursor.hasNext() ? (DbRecord) cursor.next() : null;
		clear();
		return row;
	}
}
