/*
 * Provides an update statement that runs text fixed at construction through UpdateBase.
 */
package com.welrelor.freedom.persistence;

public class SimpleUpdate extends UpdateBase {
	
	private String query;

	public SimpleUpdate(String query) {
		this.query = query;
	}
	
	protected String getQuery() throws Exception {
		return query;
	}
}
