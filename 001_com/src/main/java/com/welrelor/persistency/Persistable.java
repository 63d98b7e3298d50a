package com.welrelor.persistency;

import java.sql.Connection;

/**
 * This interface must be implemented by all objects that sync up their state
 * with some persisting data such as a row in a relational table
 */
public interface Persistable {
	/**
	 * In PersistentObject, reports the state recorded by the last save().
	 */
	public void syncState() throws Exception;
	public void save(Connection conn) throws Exception;
}
