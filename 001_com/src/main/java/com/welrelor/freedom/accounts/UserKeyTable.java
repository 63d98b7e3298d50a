package com.welrelor.freedom.accounts;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.lazy.ChildLoader;

import java.sql.Connection;

/**
 * The users of a community: USERS rows whose IDcommunity is the community's id.
 */
class UserKeyTable extends ChildLoader
{
  int count(PersistentObject community) throws Exception
  {
    return countChildren(community);
  }

  protected long getParentId(PersistentObject owner) throws Exception
  {
    return owner.getId();
  }

  protected void setParentId(PersistentObject child, long id) throws Exception
  {
    ((UserAccount) child).setCommunityId(id);
  }

  protected Connection connection() throws Exception
  {
    return EmbeddedDatabase.getConnection();
  }

  protected RecordStore getCache() throws Exception
  {
    return EmbeddedDatabase.getPersistencyFactory();
  }

  protected String keyColumn()
  {
    return "IDcommunity";
  }

  protected String tableName()
  {
    return UserAccount.TABLE_NAME;
  }

  protected SqlPersistentObject createObject() throws Exception
  {
    return new UserAccount();
  }
}
