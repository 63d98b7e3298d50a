/*
 * Stores owned records through DatabaseManager's cache and connection. A concrete store names its
 * table and key column and moves an entry's owner id into and out of the entry object. The entry
 * arrives untyped, so each store casts it to its own entry class.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.data.RecordSource;
import com.welrelor.b.dao.OwnedRecordDao;

import java.sql.Connection;

public abstract class EntryStoreBase extends OwnedRecordDao {
    @Override
    protected RecordSource getCache() throws Exception {
        return DatabaseManager.getQueue();
    }

    @Override
    protected Connection getConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    protected abstract String getTableName();

    @Override
    protected abstract String getKeyColumn();

    @Override
    protected abstract void setOwnerId(Object entry, long ownerId)
        throws Exception;

    @Override
    protected abstract long fetchOwnerId(Object entry)
        throws Exception;
}
