/*
 * Base for relation loaders that take both their JDBC connection and their record store from
 * EmbeddedDatabase, so each subclass only has to name its table and key column.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.lazy.AttributedRelationLoader;

import java.sql.Connection;

public abstract class AbstractKeyedBase
		extends AttributedRelationLoader
{
	protected Connection connection() throws Exception {
		return EmbeddedDatabase.getConnection();
	}

	protected RecordStore getCache() throws Exception {
		return EmbeddedDatabase.getPersistencyFactory();
	}

	protected abstract String keyColumn();

	protected abstract String tableName();
}
