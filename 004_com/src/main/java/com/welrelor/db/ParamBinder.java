/*
 * Binds Java values to consecutive parameters of a JDBC PreparedStatement through the ParamSetter
 * calls. Each setter writes at the current position and then advances it by one, so callers must
 * call the setters in the same order as the statement's placeholders. getIndex reports the next
 * position to be filled, which lets a caller carry on binding after this object.
 */
package com.welrelor.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
  Binding of objects to jdbcParams

  Aids in binding values to a preparedStatement

**/
class ParamBinder implements ParamSetter
  {
  private PreparedStatement statement;
  /**
   * Next 1-based parameter position; each set call uses it and then increments it.
   */
  private int index;

  ParamBinder(PreparedStatement statement,int index)
    {
    this.statement = statement;
    this.index = index;
    }
  int getIndex()
    {
    return index;
    }
  public void setObject(Serializable object) throws Exception
    {
    // When PersistentObject.flipCount is zero, a null object is bound as a LONGVARBINARY null and
    // nothing more is written.
    if (object == null)
      {
      statement.setNull(index++,Types.LONGVARBINARY);
      if (PersistentObject.flipCount == 0)
        return;
      }
    // A non-null object is Java-serialized into a byte array, which is then bound as a binary
    // stream of exactly that length.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(os);
    oos.writeObject(object);
    oos.close();
    os.close();
    byte[] b = os.toByteArray();
    ByteArrayInputStream is = new ByteArrayInputStream(b);
    statement.setBinaryStream(index++,is,b.length);
    }
  public void setString(String string) throws Exception
    {
    statement.setString(index++,string);
    }
  public void setInt(int number) throws Exception
    {
    statement.setInt(index++,number);
    }
  public void setLong(long number) throws Exception
    {
    statement.setLong(index++,number);
    }
  public void setBoolean(boolean bool) throws Exception
    {
    statement.setBoolean(index++,bool);
    }
  public void setDate(Date date) throws Exception
    {
    // A date is stored as a timestamp of its millisecond time; a null date throws
    // NullPointerException here.
    setTimestamp(date.getTime());
    }
  public void setTimestamp(long time) throws Exception
    {
    statement.setTimestamp(index++,new Timestamp(time));
    }
  public void setBytes(byte[] bytes) throws Exception
    {
    statement.setBytes(index++,bytes);
    }
  }
