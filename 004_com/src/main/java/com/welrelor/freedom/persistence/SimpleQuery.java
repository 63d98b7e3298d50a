/*
 * Provides a query that runs text fixed at construction through QueryBase.
 */
package com.welrelor.freedom.persistence;

public class SimpleQuery extends QueryBase {
	
	private String query;

	public SimpleQuery(String query) {
		this.query = query;
	}
	
	protected String getQuery() throws Exception {
		return query;
	}
}
