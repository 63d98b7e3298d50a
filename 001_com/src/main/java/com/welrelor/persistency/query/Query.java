package com.welrelor.persistency.query;

import com.welrelor.persistency.CloseableIterator;
import com.welrelor.persistency.SqlPersistentObject;

import java.util.List;

/**
 * Query is a parameter object for the SQL execution layer.
 *
 * @see BaseQuery
 */

public interface Query extends ParamSetter {
	/**
	 * Execute this query. Only the first row is used.
	 *
	 * @return the object loaded from the first row, or null if there is none
	 */

	SqlPersistentObject first() throws Exception;

	/**
	 * Execute this query and iterate its objects lazily. Rows that load to no object are skipped.
	 * Closing the iterator closes the result set.
	 */
	CloseableIterator iterator() throws Exception;

	/**
	 * Execute this query.
	 *
	 * @param fromRow number of rows to skip
	 * @param toRow   maximum number of rows to return
	 * @return a list of objects
	 */

	List list(int fromRow, int toRow) throws Exception;


	/**
	 * Execute this query and return the complete list of objects this query would ever return.
	 * May potentially be a long process.
	 *
	 * @return all objects that this query would ever return
	 */

	List all() throws Exception;

}
