/*
 * Select query for PolySelectQuery owners that loads each row through the owner's loader; a row
 * whose object is not found loads as null.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.ObjectNotFoundException;
import com.welrelor.persistency.PolymorphicRecord;
import com.welrelor.persistency.SqlPersistentObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class IndexedLoader extends StandardSelect {
	/**
	 * Handed unchanged to loadFromRowTyped for every row.
	 */
	private int columnIndex;

	SqlPersistentObject load(ResultSet rs) throws Exception {
		PolymorphicRecord candidate;
		try {
			candidate = ((PolySelectQuery) query).getLoader().loadFromRowTyped(rs, columnIndex);
		} catch (ObjectNotFoundException e) {
			candidate = null;
		}
		return candidate;
	}

	IndexedLoader(BaseQuery bq, PreparedStatement stmt, int columnIndex) throws Exception {
		super(bq, stmt);
		// Guards the cast to PolySelectQuery in load.
		if (!(bq instanceof PolySelectQuery))
			throw new IllegalArgumentException("bq must be a FreePersistentSQLSelectQuery");
		this.columnIndex = columnIndex;
	}
}
