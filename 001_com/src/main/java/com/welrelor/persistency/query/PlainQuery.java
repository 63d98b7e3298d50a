/*
 * FilteredQuery whose prepared statements are run and loaded by StandardSelect.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;

public abstract class PlainQuery extends FilteredQuery {
	Query createQuery(PreparedStatement stmt) throws Exception {
		return new StandardSelect(this, stmt);
	}
}
