/*
 * Base for loaders of polymorphic records that use EmbeddedDatabase's connection and record store.
 * Subclasses give the table name and build an instance for each type code.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.ObjectNotFoundException;
import com.welrelor.persistency.PolymorphicRecord;
import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.RecordStore;

import java.sql.Connection;

public abstract class
    NullableLookupStore
    extends RecordLoader
{

    abstract public String getTableName();

    abstract public PolymorphicRecord createInstance( int type ) throws Exception;

    // Returns null instead of failing when no record has the given id
    public PolymorphicRecord loadById(long objectId) throws Exception {
        try {
            return super.loadById( objectId );
        }
        catch ( ObjectNotFoundException ex ) {
            return null;
        }
    }


    /**
     * Connection and record store both come from EmbeddedDatabase, the same sources the other
     * bases in this package use.
     */
    protected Connection getConnection() throws Exception {
        return EmbeddedDatabase.getConnection();
    }

    protected RecordStore getSession() throws Exception {
        return EmbeddedDatabase.getPersistencyFactory();
    }
}
