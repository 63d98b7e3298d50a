/*
 * Default hooks: with no loader, StandardSelect loads rows via the session and createChild2, which
 * then must be overridden.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.SqlPersistentObject;

public abstract class PolyBaseQuery extends BaseQuery {
	protected RecordLoader getLoader() throws Exception {
		return null;
	}

	protected SqlPersistentObject createChild2() throws Exception {
		throw new Exception("No PolymorphicLoader specified, so createChild() must be overridden");
	}
}
