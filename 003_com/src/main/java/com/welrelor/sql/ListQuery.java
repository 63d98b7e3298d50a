package com.welrelor.sql;

import com.welrelor.data.CloseableIterator;

import java.util.List;

public interface ListQuery extends ParamBinder {
	/**
	 * Returns all results.
	 */
	public List list() throws Exception;

	/**
	 * <p>
	 * Returns a range of entities.
	 * </p>
	 * 
	 * @param fromRow
	 *            initial row index (starting at 0).
	 * @param rowCount
	 *            number of entities to retrieve.
	 */
	public List listRange(int fromRow, int rowCount) throws Exception;

	/**
	 * <p>
	 * Executes a query and returns an iterator through the results.
	 * </p>
	 */
	public CloseableIterator openCursor() throws Exception;

	/**
	 * Executes a query and returns the first entity record retrieved.
	 * 
	 * <p>
	 * This method is suitable for queries returning single (or no) records.
	 * </p>
	 */
	public Object first() throws Exception;
}
