package com.welrelor.persistency.query;

import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.SqlPersistentObject;

import java.sql.PreparedStatement;

/**
 * A FilteredQuery whose rows are loaded by id, read from the first column,
 * through its loader.
 */

public abstract class PolyQuery extends FilteredQuery {
	/**
	 * Final, so a poly query can never build rows itself; StandardSelect loads them by id through
	 * getLoader() instead.
	 */
	protected final SqlPersistentObject createChild2() throws Exception {
		throw new Exception("Can't invoke this in a poly query");
	}

	/**
	 * Subclasses must override this, because StandardSelect calls loadById on the result.
	 */
	protected RecordLoader getLoader() throws Exception {
		return null;
	}

	Query createQuery(PreparedStatement stmt) throws Exception {
		return new StandardSelect(this, stmt);
	}
}
