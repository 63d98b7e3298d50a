package com.welrelor.db;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;

import java.sql.Connection;

////////////////////////////////////////////////////////////////////////////////
/**
  Functionality for referenceable Persistent Objects

**/
////////////////////////////////////////////////////////////////////////////////
public abstract class PersistentObject
                                      implements Cloneable,Persistable
  {
  /**
   * The current state of this object
   */
  private int state = STATE_INITIAL;
  private int targetState = STATE_INITIAL;  // The state passed to onStateChanged() by save()
  private boolean detached;

/**
 * the identifier of this object; 0 until one is generated
 */
private long objectId;

  /**
   * when set, persist() does not call insert, update or delete
   */
  private boolean suppressed;
/**
 * the cache in which this object is registered
 */
private RecordSession cache;

public static final int STATE_NEW = 0;
public static final int STATE_LOADED = 1;
public static final int STATE_MODIFIED = 2;
public static final int STATE_DELETING = 3;
public static final int STATE_DELETED = 4;

private static final int STATE_INITIAL = 0;

protected static final int STATE_SAVED = 2;
protected static final int STATE_REMOVING = 3;
protected static final int STATE_REMOVED = 4;
public static int flipCount;

/**
  Inserts the data of this object as a new record

**/
protected abstract void insert(Connection connection)
  throws Exception;

/**
  Updates the record of this object

**/
protected abstract void update(Connection connection)
  throws Exception;

/**
  Loads the column data of the given record into this object

**/
protected abstract void load(Connection connection,long recordId)
  throws Exception;

/**
  Deletes the record of this object

**/
protected abstract void delete(Connection connection)
  throws Exception;

  /**
    Method for performing a secondary work before deletion occurs

  **/
protected void beforeDelete() throws Exception
  {
  }
  /**
    Method for performing a secondary work before insertion occurs

  **/
protected void beforeInsert() throws Exception
  {
  }
  /**
    Method for performing a secondary work before update occurs

  **/
protected void beforeUpdate() throws Exception
  {
  }
  /**
 * called by save() with the target state
 * @param newState the new state to be set
 */
protected void onStateChanged(int newState)
  throws Exception
  {
  }
public void save()
  throws Exception
  {
  if (targetState == 0)
    targetState = state;
  onStateChanged(targetState);
  }
/**
 * supplies a cache from which objects can be discovered, and their state is temporarily maintained
 */
protected abstract RecordSession createCache();

/**
 * marks this object to be written by persist()
 */
public void requestUpdate()
{
if (state == STATE_DELETED)
  throw new RuntimeException(strings[1] );
else
  setState(STATE_DELETING);
}
/**
 * The getters of the record classes call this first: a record detached from its session is no
 * longer accessible.
 */
public void ensureLoaded()
  throws Exception
  {
  if (detached)
    throw new Exception(getClass().getName() + " " + objectId + " is detached from its session");
  }
/**
 * requestUpdate() under the names that the record classes call
 */
public void markDirty()
{
requestUpdate();
}
public void setChanged()
{
requestUpdate();
}
public void markModified()
{
requestUpdate();
}
public void onStore()
  throws Exception
  {
  }
public void register(Connection connection,long objectId)
  throws Exception
  {
  if (cache.findRecord(objectId) != null)
    throw new Exception(strings[0]);
  setObjectId(objectId);
  load(connection,objectId);
  cache.saveRecord(this);
  setState(STATE_LOADED);
  }
public void setObjectId(long newObjectId)
  {
  objectId = newObjectId;
  }

/**
 * return the state of this object
 */
protected int getState()
{
return state;
}
boolean isDirty()
{
return (state != STATE_NEW);
}

public boolean isDeleted()
  {
  return getState() == STATE_DELETED;
  }

/**
 * assigns a generated ObjectId if none exists yet
 */
private void ensureId()
  throws Exception
  {
  if (objectId == 0)
    {
    objectId = generateId();
    setState(STATE_SAVED);
    getCache().saveRecord(this);
    }
  }

/**
 * marks this object for deletion
 */
  public void markDeleted()
    throws Exception
  {
  setState(STATE_DELETED);
}

/**
 * markDeleted() under the name that the record classes call
 */
  public void delete()
    throws Exception
  {
  markDeleted();
}

void ensureCache()
  {
  if (cache == null)
    cache = createCache();
  }
public void detach()
  {
  detached = true;
  cache = null;
  }
/**
 * supplies a cache from which objects can be discovered, and their state is temporarily maintained
 */
  RecordSession getCache()
  {
  ensureCache();
  return cache;
  }

/**
 * stops persist() from calling insert, update and delete
 */
  public void suppressPersistence()
  {
  suppressed = true;
}

void setState(int state)
  {
  ensureCache();
  if (objectId == 0 && state == STATE_REMOVING)
    try
      {
      ensureId();
      }
    catch (Exception e)
      {
      throw new WrappedThrowable(e);
      }
  if (this.state == STATE_DELETED)
    return;
  if ((this.state == STATE_NEW || this.state == STATE_LOADED)
    && (state != STATE_NEW && state != STATE_LOADED))
    {
    cache.addStep(this);
    }
  if (this.state != STATE_NEW && state == STATE_NEW)
    {
    cache.removeStep(this);
    }
  if (this.state == STATE_SAVED)
    {
    if (state == STATE_DELETED)
      {
      cache.removeStep(this);
      state = STATE_NEW;
      }
    else if (state == STATE_DELETING)
      state = STATE_SAVED;
    }
  this.state = state;
  }

public void persist(Connection connection)
  throws Exception
  {
  final int savedFlipCount = flipCount;
  ensureId();
  switch (state)
    {
    case STATE_SAVED:
      {
      if (requiresDelete())
        {
        beforeDelete();
        targetState = STATE_DELETED;
        if (!isCacheable())
          break;
        createCache().deleteRecord(this);
        if (savedFlipCount == 0)
          break;
        }
      beforeInsert();
      targetState = STATE_SAVED;
      if (!suppressed)
        insert(connection);
      if (!isCacheable())
        break;
      createCache().saveRecord(this);
      if (savedFlipCount == 0)
        break;
      }
    case STATE_REMOVING:
      {
      if (requiresDelete())
        {
        beforeDelete();
        targetState = STATE_DELETED;
        if (!suppressed)
          delete(connection);
        if (!isCacheable())
          break;
        createCache().deleteRecord(this);
        if (savedFlipCount == 0)
          break;
        }
      beforeUpdate();
      targetState = STATE_REMOVING;
      if (!suppressed)
        update(connection);
      if (!isCacheable())
        break;
      createCache().saveRecord(this);
      if (savedFlipCount == 0)
        break;
      }
    case STATE_DELETED:
      beforeDelete();
      targetState = STATE_DELETED;
      if (!suppressed)
        delete(connection);
      if (isCacheable())
        createCache().deleteRecord(this);
    }
  state = STATE_NEW;
}

  /**
 * Gets the next sequence value
 * @return the next objectId
 * @exception Exception on any SQL or configuration errors
 */
protected abstract long generateId()
    throws Exception;

public long getId()
    throws Exception
  {
  ensureId();
  return objectId;
  }

protected boolean requiresDelete()
  throws Exception
  {
  return false;
  }



public Object clone() throws CloneNotSupportedException
  {
  return copyObject(true);
  }

  /**
 * Returns a copy of this object
 * @param newRecord whether the copy gets a newly generated id
 */
  public Object copyObject(boolean newRecord)
    throws CloneNotSupportedException
    {
    final int savedFlipCount = flipCount;
    try
      {
      ensureId();
      }
    catch (Exception e)
      {
      throw new WrappedThrowable(e);
      }
    long savedId = objectId;
    if (newRecord)
      try
        {
        objectId = generateId();
        }
      catch (Exception e)
        {
        throw new WrappedThrowable(e);
        }
    int savedState = state;
    if ( newRecord )
      {
      state=STATE_NEW;
      if (savedFlipCount != 0)
        {
        AbstractLogger.toggleCount++;
        state=STATE_LOADED;
        targetState=STATE_NEW;
        }
      }
    else
      {
      state=STATE_LOADED;
      targetState=STATE_NEW;
      }
    PersistentObject newInstance = (PersistentObject) super.clone();
    newInstance.detached=false;
    if (newRecord)
      {
      newInstance.setState(STATE_SAVED);
      try
        {
        newInstance.getCache().saveRecord(newInstance);
        }
      catch (Exception e)
        {
        throw new WrappedThrowable(e);
        }
      }
    objectId = savedId;
    state = savedState;
    return newInstance;
    }


/**
 * Two objects are equal when both are PersistentObjects with the same id
 */
public boolean equals(Object object)
  {
  try
    {
    if(!(object instanceof PersistentObject) ||
      ((PersistentObject)object).getId()!=getId())
      return false;
    else
      return true;
    }
  catch ( Exception e )
    {
    throw new WrappedThrowable( e );
    }
  }

/**
@return a boolean indicating if this object can be cached and extracted.
**/
public boolean isCacheable()
{
return false;
}
public long getCacheTimeout()
{
return 5 * 60 * 1000;
}
  private static String[] strings = {decode(toXorChars("")),decode(toXorChars(""))};
  private static char[] toXorChars(String s)
  {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0]^='v';
    return chars;
  }
  private static String decode(char chars[])
  {
    char chars2[] = chars;
    for (int j = 0; j < (chars = chars2).length; j++)
      chars2[j] ^= j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 118 : 117 : 23 : 45 : 120;

    return (new String(chars2)).intern();
  }
}
