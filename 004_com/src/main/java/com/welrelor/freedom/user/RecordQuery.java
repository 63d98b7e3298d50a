package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordRegistry;
import com.welrelor.freedom.persistence.QueryOnly;

/**
 * A query over the rows of one record table: the columns that the record reads (its column names,
 * the id first) of the rows that the condition chooses. The table and column names are the record's.
 */
abstract class RecordQuery extends QueryOnly
{
	private String sql;

	RecordQuery()
	{
		super(null);
	}

	/**
	 * What follows WHERE, over the record's column names (0 is the id); null for all rows.
	 */
	protected abstract String condition(String[] columns) throws Exception;

	protected synchronized String getQuery() throws Exception
	{
		if (sql == null)
		{
			DbRecord record = createResult();
			StringBuffer sb = new StringBuffer("SELECT ");
			sb.append(String.join(",", record.getColumnNames()));
			sb.append(" FROM ").append(record.getTableName());
			String condition = condition(record.getColumnNames());
			if (condition != null)
			{
				sb.append(" WHERE ").append(condition);
			}
			sql = sb.toString();
		}
		return sql;
	}

	// the rows are records of createResult()
	protected RecordRegistry registry() throws Exception
	{
		return null;
	}
}
