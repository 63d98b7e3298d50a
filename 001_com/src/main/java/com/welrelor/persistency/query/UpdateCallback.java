/*
 * Adapter handed to the session by executeOnCommit; when the session saves it, the wrapped
 * statement runs its update.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.Persistable;

import java.sql.Connection;

class UpdateCallback implements Persistable {
	private final UpdateStatement statement;

	/**
	 * The tag is ignored.
	 */
	UpdateCallback(UpdateStatement aPec, Tag2 tag) {
		this(aPec);
	}

	public void syncState() throws Exception {
	}

	public void save(Connection con) throws Exception {
		statement.executeUpdate();
	}

	private UpdateCallback(UpdateStatement aPec) {
		statement = aPec;
	}
}
