/*
 * Chooses the ALTER statement that adds ATTACHMENT.size, based on the database type code.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.freedom.support.DatabaseType;

class Patch20020204Query extends SqlQueryBase {
	@Override
	protected String createStatement() throws Exception {
		// Code 0 gets BIGINT and code 1 gets INT8. Any other code throws, so the column is never
		// added on an unrecognised database.
		switch (DatabaseType.getDatabaseTypeCode()) {
			case 0: return "ALTER TABLE ATTACHMENT ADD size BIGINT";
			case 1: return "ALTER TABLE ATTACHMENT ADD size INT8";
			default: throw new Exception("Invalid dbtype");
		}
	}

	Patch20020204Query(Patch20020204 patch) {
	}
}
