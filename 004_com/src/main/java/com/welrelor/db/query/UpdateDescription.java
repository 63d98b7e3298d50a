package com.welrelor.db.query;

import com.welrelor.core.db.UpdateStatement;
import com.welrelor.core.sql.BoundStatement;
import com.welrelor.core.sql.PreparedUpdate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared update: its parameters are bound, then it is run for the number of rows it changed.
 */
public class UpdateDescription extends StatementParams implements UpdateStatement, BoundStatement, PreparedUpdate
{
	public UpdateDescription(PreparedStatement statement)
	{
		super(statement);
	}

	public int rowCount() throws SQLException
	{
		return getStatement().executeUpdate();
	}

	public int getResult() throws SQLException
	{
		return rowCount();
	}
}
