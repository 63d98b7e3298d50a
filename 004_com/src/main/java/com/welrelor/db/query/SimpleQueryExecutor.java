package com.welrelor.db.query;

import com.welrelor.core.db.QueryStatement;
import com.welrelor.core.sql.PreparedQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared query: its parameters are bound, then it is run for its result set.
 */
public class SimpleQueryExecutor extends StatementParams implements QueryStatement, PreparedQuery
{
	public SimpleQueryExecutor(PreparedStatement statement)
	{
		super(statement);
	}

	public ResultSet queryResults() throws SQLException
	{
		return getStatement().executeQuery();
	}

	/**
	 * Runs the query and gives the first column of its first row as an int (0 without rows).
	 */
	public int count() throws SQLException
	{
		ResultSet rs = queryResults();
		try {
			return rs.next() ? rs.getInt(1) : 0;
		}
		finally {
			rs.close();
		}
	}

	public ResultSet getResult() throws SQLException
	{
		return queryResults();
	}
}
