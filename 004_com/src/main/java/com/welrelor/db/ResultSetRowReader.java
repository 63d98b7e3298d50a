/*
 * Reads the values of the current ResultSet row in column order, moving a 1-based column index
 * forward with every read. The key constructors let the first readLong return a supplied key
 * instead. In the three-argument form, the next readInt also returns a supplied count. After that,
 * reads go back to the result set, starting at column 3 (three-argument form) or column 2
 * (two-argument form).
 */
package com.welrelor.db;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.util.Date;

class ResultSetRowReader implements RowReader
  {
  private ResultSet resultSet;
  private int index; // The column position (SQL is 1-based)
  private long key;
  private int count;
  /**
   * 0 means plain reads; 1 means the key is pending; 2 means the count is pending; 3 means both
   * have been served.
   */
  private int phase;

  ResultSetRowReader(ResultSet resultSet,int index)
    {
    this.resultSet = resultSet;
    this.index = index;
    }

  ResultSetRowReader(ResultSet resultSet,long key,int index)
    {
    this(resultSet,3);
    this.key = key;
    count = index;
    phase = 1;
    }

  ResultSetRowReader(ResultSet resultSet,long key)
    {
    this(resultSet,2);
    this.key = key;
    count = -1;
    phase = 1;
    }

  public int getKind()
    {
    // Reports the phase while a supplied value is still pending, otherwise the current column
    // index; for example, right after the two-argument key constructor it returns 1.
    if (phase > 0 && phase < 3)
      return phase;
    else
      return index;
    }

  public Object readObject2() throws Exception
    {
    InputStream inputStream = resultSet.getBinaryStream(index++);
    if (inputStream == null)
      return null;
    else
      {
      return (new ObjectInputStream(inputStream)).readObject();
      }
    }
  public String readString() throws Exception
    {
    String string = resultSet.getString(index++);
    if (string != null)
      string = string.trim();
    // Strings are trimmed; SQL NULL stays null.
    return string;
    }
  public int readInt() throws Exception
    {
    if (phase == 2)
      {
      phase++;
      return count;
      }
    else
      return resultSet.getInt(index++);
    }
  public long readLong() throws Exception
    {
    if (phase == 1)
      {
      phase++;
      // With no count (count -1), phase skips from 1 to 3, so readInt reads from the result set at
      // once.
      if (count == -1)
        phase++;
      return key;
      }
    else
      return resultSet.getLong(index++);
    }
  public boolean readBoolean() throws Exception
    {
    return resultSet.getBoolean(index++);
    }
  public Date readDate() throws Exception
    {
    return resultSet.getTimestamp(index++);
    }
  public long readTimeMillis() throws Exception
    {
    Date d = readDate();
    // A SQL NULL timestamp becomes 0 milliseconds.
    return d == null ? 0 : d.getTime();
    }
  public byte[] readBytes() throws Exception
    {
    return resultSet.getBytes(index++);
    }
  }
