/*
 * Holds the UPDATE run once per attachment; parameter 1 is the new size and parameter 2 the
 * attachment ID.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.store.SqlQueryBase;

class Patch20020204aUpdateQuery extends SqlQueryBase {
	@Override
	protected String createStatement() throws Exception {
		return "UPDATE ATTACHMENT SET size=? WHERE ID=?";
	}

	Patch20020204aUpdateQuery(Patch20020204a patch) {
	}
}
