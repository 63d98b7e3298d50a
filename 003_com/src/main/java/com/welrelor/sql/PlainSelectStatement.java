/*
 * Makes SelectStatement queries run through CursorQuery, so rows are mapped through the
 * EntityStatement hooks.
 */
package com.welrelor.sql;

import java.sql.PreparedStatement;

public abstract class PlainSelectStatement extends SelectStatement {
	@Override
	ListQuery createQuery(PreparedStatement ps) throws Exception {
		return new CursorQuery(this, ps);
	}
}
