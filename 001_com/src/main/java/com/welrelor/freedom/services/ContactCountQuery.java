/*
 * Builds the SQL that counts the contacts under one parent whose first or last name matches a
 * pattern, choosing the statement text by the database type code.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlUpdateBase;

/**
 * Returns a count of the contacts matching a search string.
 */
class ContactCountQuery extends SqlUpdateBase {
	protected String createStatement() throws Exception {
		// Every accepted code uses the same three placeholders in the same order (parent ID,
		// pattern for the first name, pattern for the last name), so callers bind parameters the
		// same way whatever the dialect.
		switch (DatabaseType.getDatabaseTypeCode()) {
			case 0:
			case 2:
				return "SELECT COUNT(*) "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first LIKE ? OR MD.last LIKE ?)";

			// ILIKE matches case-insensitively
			case 1:
				return "SELECT COUNT(*) "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first ILIKE ? OR MD.last ILIKE ?)";

			// compares lower-cased names
			case 3:
				// LOWER is applied only to the columns, so this matches regardless of case only
				// when the bound patterns are already lower case.
				return "SELECT COUNT(*) "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (LOWER(MD.first) LIKE ? OR LOWER(MD.last) LIKE ?)";

			case 4:
				return "SELECT COUNT(*) "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first LIKE ? OR MD.last LIKE ?)";
			// Codes outside 0 to 4 fail when the statement is created, not when it is run.
			default:
				throw new RuntimeException("Illegal db type: "+DatabaseType.getDatabaseTypeCode());
			}

		}

	ContactCountQuery(ContactService owner) {
		}
	}
