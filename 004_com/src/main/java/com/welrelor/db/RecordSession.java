/*
 * Contract for a unit of work that tracks Persistable steps, keeps loaded records by id, deletes
 * by id or object, queues callbacks and exposes a map of caches. The default methods only
 * delegate, so an implementation supplies the abstract members alone.
 */
package com.welrelor.db;

import java.util.Map;

public interface RecordSession {

    public void addStep(Persistable step);

    public void removeStep(Persistable step);

    public PersistentObject findRecord(long id)
        throws Exception;

    public void saveRecord(PersistentObject obj)
        throws Exception;

    public void deleteById(long id)
        throws Exception;

    public void deleteRecord(PersistentObject obj)
        throws Exception;

    public void addCallback(Callback proc);

    public Map getCaches();

    // the members above under the names that some callers use

    public default Map getValues() {
        return getCaches();
    }

    public default Map getAttributes() {
        return getCaches();
    }

    public default Map getConnectionInfo() {
        return getCaches();
    }

    /**
     * Overriding findRecord also changes findItem, since findItem only delegates to it.
     */
    public default PersistentObject findItem(long id) throws Exception {
        return findRecord(id);
    }

    public default void register(PersistentObject obj) throws Exception {
        saveRecord(obj);
    }
}
