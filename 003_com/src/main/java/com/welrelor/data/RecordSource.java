/*
 * Contract for a store of loaded entities: finding, saving and deleting them by id or instance,
 * registering Persistent connections, queueing Tasks and exposing the backing map.
 */
package com.welrelor.data;

import java.util.Map;

public interface RecordSource {

    public void addConnection(Persistent per);

    public void removeConnection(Persistent per);

    public BaseEntity findRecord(long id) throws Exception;

    public void saveRecord(BaseEntity record) throws Exception;

    public void addTask(Task task);

    public void deleteById(long id) throws Exception;

    public void deleteRecord(BaseEntity rec) throws Exception;

    public Map getRecordMap();
}
