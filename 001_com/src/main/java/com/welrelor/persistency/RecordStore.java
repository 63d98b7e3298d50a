/*
 * Session contract for saving objects, loading them by ID, registering listeners, and handling
 * updates, inserts and statements.
 */
package com.welrelor.persistency;

import java.sql.Statement;

public interface RecordStore {
	public void addListener(SaveCallback savecallback);

	public void save(PersistentObject persistentobject) throws Exception;

	public PersistentObject load(long l) throws Exception;

	public void update(Persistable record);

	public void insert(Persistable record);

	public void execute(Statement pstm);
}
