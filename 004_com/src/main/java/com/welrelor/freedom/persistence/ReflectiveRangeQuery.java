/*
 * Provides a chunked query with fixed text that builds each result row as a new instance of a
 * given class.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.DbRecord;

public class ReflectiveRangeQuery extends RangeQueryBase {
	
	private String query;
	private Class resultClass;

	public ReflectiveRangeQuery(String query, Class resultClass) {
		this.query = query;
		this.resultClass = resultClass;
	}
	
	protected String getQuery() throws Exception {
		return query;
	}
	
	/**
	 * resultClass must be a DbRecord with an accessible no-argument constructor, otherwise
	 * instantiation or the cast fails.
	 */
	protected DbRecord createResult() throws Exception {
		return (DbRecord) resultClass.newInstance();
	}
}
