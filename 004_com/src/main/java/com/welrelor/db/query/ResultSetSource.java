package com.welrelor.db.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A source of rows from a query and related methods.
 */

public interface ResultSetSource extends ParamSetter 
{ 
	ResultSet queryResults() throws SQLException;
	int count() throws SQLException;

	default ResultSet executeQuery() throws SQLException
	{
		return queryResults();
	}
}
