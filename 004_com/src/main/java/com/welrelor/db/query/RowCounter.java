/*
 * Parameter setter that yields an int count; execute and executeUpdate both return rowCount().
 */
package com.welrelor.db.query;

import java.sql.SQLException;

public interface RowCounter extends ParamSetter
{ 
	public int rowCount() throws SQLException;

	default int execute() throws SQLException
	{
		return rowCount();
	}

	default int executeUpdate() throws SQLException
	{
		return rowCount();
	}
}
