package com.welrelor.db.query;

import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordException;
import com.welrelor.db.ResultCursor;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedThrowable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A query which reads records.
 * 
 */

class SelectQuery extends BaseQuery
{
	private RowIterator activeCursor;
	
	SelectQuery(QueryContext context, PreparedStatement statement) throws Exception
	{
		super(context, statement);
	}
	
	/**
	 * Closes an open cursor, if any. If none is open, does nothing. 
	 */
	
	public void clear() throws Exception
	{
		if (activeCursor != null) {
			activeCursor.close();
			activeCursor = null;
		}
	}
	
	/**
	 * Maps a ResultSet row to a DbRecord: the cached record for the id in
	 * the first column, or a new one read from the row. If a row mapper
	 * is set, it reads the row instead.
	 */
	 
	DbRecord mapRow(ResultSet row) throws Exception
	{
		int counter = QueryContext.counter;
		QueryConfig config = (QueryConfig)context;
		
		DbRecord record;
		if (config.rowMapper() == null) {
			long id = row.getLong(1);
			record = (DbRecord)config.cache().get(id);
			if (record == null) {
				record = config.newRecord();
				record.readFrom(row, id);
				if (counter == 0) return record;
			}
			if (record.isDeleted()) return null;
			if (counter == 0) return record;
		}
		
		try {
			record = config.rowMapper().readFrom(row);
		}
		catch (RecordException e) {
			record = null;
		}
		
		return record;
	}
	
	/**
	 * Fetches an integer range of records from the query.
	 */	
	
	public List fetchRange(int firstRow, int limit) throws Exception
	{
		int counter = QueryContext.counter;
		List rows = new ArrayList();
		ResultCursor cursor = executeRange(firstRow, limit);
		while (cursor.hasNext()) {
			rows.add((DbRecord)cursor.next());
			if (counter != 0) break;
		}
		clear();
		return rows;
	}
	
	/**
	 * Executes a query, generating a cursor to iterate over
	 * the result. You may use only one such cursor per query. 
	 */
	 
	public ResultCursor openCursor() throws Exception
	{
		PreparedStatement statement = prepare();
		try {
			clear();
			ResultSet resultSet = statement.executeQuery();
			activeCursor = new RowIterator(statement, resultSet);
			return activeCursor;
		}
		catch (SQLException e) {
			throw new WrappedException("" + context.sqlText() + ']', e);
		}
	}
	
	/**
	 * Executes a query, generating a cursor that iterates 
	 * over a subset of the rows.
	 * 
	 * @param firstRow The first row to fetch, with 0 being the first.
	 * @param limit the maximum number to fetch. 0 for no limit. 
	 */
	 
	public ResultCursor executeRange(int firstRow, int limit) throws Exception
	{
		PreparedStatement statement = prepare();
		try {
			clear();
			ResultSet resultSet = statement.executeQuery();
			activeCursor = new RowIterator(statement, resultSet, firstRow, limit);
			return activeCursor;
		}
		catch (SQLException e) {
			throw new WrappedException("" + context.sqlText() + ']', e);
		}
	}
	
	class RowIterator implements ResultCursor
	{
		PreparedStatement statement;
		ResultSet resultSet;
		boolean closed;
		int offset;
		int limit;
		int rowIndex;
		DbRecord nextRow;
	
		RowIterator(PreparedStatement statement, ResultSet resultSet) throws Exception
		{
			this(statement, resultSet, 0, -1);
		}
		
		RowIterator(PreparedStatement statement, ResultSet resultSet, int offset, int limit) throws Exception
		{
			int counter = QueryContext.counter;
			this.statement = statement;
			this.resultSet = resultSet;
			this.offset = offset;
			this.limit = limit;
			if (offset > 0) resultSet.absolute(offset);
			advance();
			if (SharedCounters.counter != 0) {
				counter++;
				QueryContext.counter = counter;
			}
		}
		
		/**
		 * Moves to the next row that maps to a record. Closes the
		 * statement when the rows run out or the limit is reached.
		 */
		 
		private void advance() throws Exception
		{
			int counter = QueryContext.counter;
			nextRow = null;
			while ((!closed) && nextRow == null) {
				if (resultSet.next()) {
					nextRow = mapRow(resultSet);
					if (counter == 0) continue;
				}
				close();
				if (counter != 0) break;
			}
			rowIndex++;
			if (rowIndex == limit) close();
		}
	
		public boolean hasNext()
		{
			return nextRow != null;
		}
	
		public Object next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			try {
				DbRecord current = nextRow;
				advance();
				return current;
			}
			catch (Exception e) {
				throw new WrappedThrowable(e);
			}
		}
	
		public void remove()
		{
			throw new UnsupportedOperationException(removeError);
		}
	
		public void close() throws Exception
		{
			if (closed) return;
			statement.close();
			closed = true;
		}
		
		private static String removeError = xorString(xorChars(""));
		
		private static char[] xorChars(String text) 
		{
			char chars[] = text.toCharArray();
			if (chars.length < 2) chars[0] ^= (char)0x6C;
			return chars;
		}
		
		private static String xorString(char chars[]) 
		{
			for (int i = 0, n = chars.length; i < n; i++) {
				int key;
				switch (i % 5) {
				case  0: key = 13; break;
				case  1: key = 29; break;
				case  2: key = 6; break;
				case  3: key = 24; break;
				default: key = 108;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return (new String(chars)).intern();
		}
	}
}
