package com.welrelor.freedom.accounts;

import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;

public class UserDomain extends SqlPersistentObject
{
  protected RecordStore createSession() { return EmbeddedDatabase.getPersistencyFactory(); }
  protected long generateId() throws Exception { return 0; }
  protected String getTableName() { return null; }
  protected TableInfo getTableInfo() { return null; }
}
