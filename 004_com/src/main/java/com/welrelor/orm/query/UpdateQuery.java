package com.welrelor.orm.query;

import com.welrelor.db.query.UpdateDescription;

import java.sql.Connection;

/**
 * An update given as SQL text, prepared on the current connection, its parameters bound before
 * each run.
 */
public abstract class UpdateQuery
{
	protected abstract String getQuery() throws Exception;

	protected abstract Connection connection() throws Exception;

	/**
	 * Prepares the update on the current connection.
	 */
	public UpdateDescription prepare() throws Exception
	{
		return new UpdateDescription(connection().prepareStatement(getQuery()));
	}

	// prepare() under the names that its callers use

	public UpdateDescription prepareUpdate() throws Exception
	{
		return prepare();
	}

	public UpdateDescription prepareStatement() throws Exception
	{
		return prepare();
	}

	public UpdateDescription build() throws Exception
	{
		return prepare();
	}

	public UpdateDescription execute() throws Exception
	{
		return prepare();
	}
}
