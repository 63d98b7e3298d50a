package com.welrelor.db.query;

import com.welrelor.db.DbRecord;
import com.welrelor.db.ResultCursor;

import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates the execution of database queries. This is essentially
 * a ParamSetter with the addition of methods for getting a result set
 * both in its entirety and in chunks.
 */

public interface QueryExecutor extends ParamSetter
{
	/**
	 * Fetches the entire query results as a list.
	 */
	 
	List fetchAll() throws Exception;
	
	/**
	 * Fetches an integer range of records from the query.
	 *  
	 * @param firstRow The offset, starting at 0.
	 * @param limit The range length, -1 for no limit.
	 */	
	
	List fetchRange(int firstRow, int limit) throws Exception;
	
	/**
	 * Executes a query, generating a cursor to iterate over
	 * the result. You may use only one such cursor per query. 
	 */
	
	ResultCursor openCursor() throws Exception;
	
	DbRecord newRow() throws Exception;

	/**
	 * Executes the query: the iterator of its records.
	 */
	default Iterator execute() throws Exception
	{
		return openCursor();
	}

	default void close() throws Exception
	{
		clear();
	}
}
