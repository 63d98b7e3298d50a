/*
 * Runs a prepared select and turns each row into an object through mapRow. A row becomes a
 * SqlPersistentObject from the owner's createRow, an EntityRecord found or built by its id, or a
 * record read by the owner's RecordLoader. openCursor returns a ResultCursor that reads one mapped
 * row ahead, skips rows that map to null, and closes the prepared statement when rows run out or
 * the requested count is reached. Only the latest cursor is tracked: close3 closes it, and each
 * openCursor call closes the previous one first.
 */
package com.welrelor.sql;

import com.welrelor.data.CloseableIterator;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.RecordNotFoundException;
import com.welrelor.oldutil.TNode;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedException2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class CursorQuery extends QueryHandle {
	/**
	 * Most recently opened cursor, kept so that close3 and the next openCursor can close it.
	 */
	private ResultCursor cursor;

	CursorQuery(BaseStatement owner, PreparedStatement ps) throws Exception {
		super(owner, ps);
	}

	@Override
	public void close3() throws Exception {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * <p>
	 * Converts a plain query row into a new entity or existing entity from the
	 * current unit of work.
	 * </p>
	 */
	@Override
	Object mapRow(ResultSet rs) throws Exception {
		boolean trace = BaseStatement.traceEnabled;
		EntityRecord entity;
		// The owner must be an EntityStatement; any other owner causes a ClassCastException here.
		EntityStatement stmt = (EntityStatement) owner;
		SqlPersistentObject row = stmt.createRow();
		// createRow takes precedence over the other paths. A deleted row maps to null, and the
		// cursor then skips it.
		if (row != null) {
			row = row.loadFromRow(rs);
			return row.isDeleted() ? null : row;
		}
		// Without a mapper, the first column is treated as the record id and looked up in the
		// current session first, so a record already loaded there is reused rather than
		// duplicated. Example: if id 42 is already in the session, that instance is returned
		// unless it is deleted.
		if (stmt.getMapper() == null) {
			long id = rs.getLong(1);
			entity = (EntityRecord) stmt.openSession().findRecord(id);
			if (entity == null) {
				entity = stmt.createEntity();
				entity.readFromKey(rs, id);
				if (!trace)
					return entity;
			}
			if (entity.isDeleted())
				return null;
			if (!trace)
				return entity;
		}

		// A RecordNotFoundException from the mapper becomes null, so the cursor skips that row
		// instead of failing.
		try {
			entity = stmt.getMapper().readRecord(rs);
		} catch (RecordNotFoundException ex) {
			entity = null;
		}
		return entity;
	}

	/**
	 * The second argument is passed to the cursor as a row count, not as an end index. The cursor
	 * is closed once the rows are collected.
	 */
	public List listRange(int from, int to) throws Exception {
		boolean trace = BaseStatement.traceEnabled;
		ArrayList list = new ArrayList();
		CloseableIterator cursor = openCursor(from, to);
		while (cursor.hasNext()) {
			list.add(cursor.next());
			if (trace)
				break;
		}
		close3();
		return list;
	}

	@Override
	public CloseableIterator openCursor() throws Exception {
		PreparedStatement ps = getStatement();
		try {
			close3();
			ResultSet rs = ps.executeQuery();
			return cursor = new ResultCursor(ps, rs);
		} catch (SQLException ex) {
			// The SQLException is wrapped with the statement's SQL text, so the message shows
			// which query failed.
			throw new WrappedException("" + owner.getSql() + ']', ex);
		}
	}

	public CloseableIterator openCursor(int start, int count) throws Exception {
		PreparedStatement ps = getStatement();
		try {
			close3();
			ResultSet rs = ps.executeQuery();
			return cursor = new ResultCursor(ps, rs, start, count);
		} catch (SQLException ex) {
			throw new WrappedException("" + owner.getSql() + ']', ex);
		}
	}

	class ResultCursor implements CloseableIterator {
		ResultSet resultSet;
		PreparedStatement statement;

		boolean closed;
		/**
		 * offset is the starting row, limit is the number of rows to deliver, and position counts
		 * the rows read so far. A limit of -1 means no limit, because position starts at 0 and
		 * only grows, so it never equals -1.
		 */
		int offset;
		int limit;
		int position;

		Object current;

		private static String message = decodeString(decodeChars(""));

		ResultCursor(PreparedStatement ps, ResultSet rs) throws Exception {
			this(ps, rs, 0, -1);
		}

		ResultCursor(PreparedStatement ps, ResultSet rs, int start, int count)
				throws Exception {
			boolean trace = BaseStatement.traceEnabled;
			statement = ps;
			resultSet = rs;
			offset = start;
			limit = count;
			// absolute(start) lands on row start (1-based), and advance's next() then moves one
			// row further, so a 0-based start of 2 begins with the third row.
			if (start > 0)
				rs.absolute(start);
			advance();
			if (TNode.enabled)
				BaseStatement.traceEnabled = !trace;
		}

		private void advance() throws Exception {
			boolean trace = BaseStatement.traceEnabled;
			current = null;
			// Keeps reading until a row maps to a non-null object. When rows run out, the cursor
			// closes and current stays null.
			while (!closed && current == null) {
				if (resultSet.next()) {
					current = mapRow(resultSet);
					if (!trace)
						continue;
				}
				close();
				if (trace)
					break;
			}
			// Example with limit 3: the third advance maps row three, position becomes 3, and the
			// cursor closes. hasNext is still true for that row, so exactly three rows are
			// returned.
			if (++position == limit)
				close();
		}

		public boolean hasNext() {
			return current != null;
		}

		public Object next() {
			if (!hasNext())
				throw new NoSuchElementException();
			try {
				Object result = current;
				advance();
				return result;
			} catch (Exception ex) {
				// Checked exceptions from advance are wrapped, because Iterator.next cannot
				// declare them.
				throw new WrappedException2(ex);
			}
		}

		public void remove() {
			throw new UnsupportedOperationException(message);
		}

		/**
		 * The closed flag makes repeated calls harmless. Closing the PreparedStatement also closes
		 * its ResultSet, per JDBC.
		 */
		public void close() throws Exception {
			if (!closed) {
				statement.close();
				closed = true;
			}
		}

		// Decode string
		private static char[] decodeChars(String str) {
			char buf[] = str.toCharArray();
			if (buf.length < 2) {
				buf[0] = (char) ((int) buf[0] ^ 42);
			}
			return buf;
		}

		private static String decodeString(char[] buf) {
			int limit = buf.length;
			for (int i = 0; i < limit; i++) {
				buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 29
						: ((i % 5) == 1 ? 123 // 123={
								: ((i % 5) == 2 ? 105 // 105=i
										: ((i % 5) == 3 ? 37 // 37=%
												: 42))))); // 42=*
			}
			return new String(buf).intern();
		}
	}
}
