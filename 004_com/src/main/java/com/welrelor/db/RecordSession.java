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
}
