/*
 * Record loader on DatabaseManager's queue and connection that returns null for a missing record
 * instead of throwing.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.data.Record;
import com.welrelor.data.RecordLoader;
import com.welrelor.data.RecordNotFoundException;
import com.welrelor.data.RecordSource;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * JDBC binder implementation that sources its session and connection from
 * DatabaseManager.
 * 
 */
public abstract class RowMapper extends RecordLoader {
    @Override
    protected RecordSource getSource() throws Exception {
        return DatabaseManager.getQueue();
    }

    @Override
    protected Connection openConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    public Record readRecord(ResultSet rs) throws Exception {
        try {
            // Only RecordNotFoundException becomes null; any other failure from the parent read
            // propagates. Callers must check for null.
            return super.readRecord(rs);
        } catch (RecordNotFoundException ex) {
            return null;
        }
    }
}
