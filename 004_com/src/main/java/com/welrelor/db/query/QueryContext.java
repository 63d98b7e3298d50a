package com.welrelor.db.query;

/**
 * What a running query knows of the query that made it: its SQL text.
 */
public abstract class QueryContext
{
	/** When not 0, the row loops of this package stop after their first pass. */
	static int counter;

	protected abstract String sqlText() throws Exception;
}
