package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.crypto.IdSource;

import java.sql.ResultSet;

/**
 * Reserves blocks of ids in the database (the PROPERTIES row IDPool.NextId holds the first id not
 * yet reserved) and hands them out one by one.
 */
public class IdPooler implements IdSource
{
  private static final String KEY = "IDPool.NextId";

  /**
   * The first id that this server reserved since it started.
   */
  public static long firstId;

  private int blockSize;
  private long next;
  private long end;

  public IdPooler(int blockSize)
  {
    setBlockSize(blockSize);
  }

  public synchronized void setBlockSize(int blockSize)
  {
    this.blockSize = Math.max(1, blockSize);
  }

  public synchronized long nextId() throws Exception
  {
    if (next == end)
      reserve();
    return next++;
  }

  private void reserve() throws Exception
  {
    ResultSetQuery select = new SqlUpdate("SELECT pvalue FROM PROPERTIES WHERE pkey=?").prepare();
    select.setString(1, KEY);
    ResultSet rs = select.executeQuery2();
    boolean found = rs.next();
    long start = found ? Long.parseLong(rs.getString(1).trim()) : 1;
    rs.close();

    UpdateQuery update = new SqlQuery(found
        ? "UPDATE PROPERTIES SET pvalue=? WHERE pkey=?"
        : "INSERT INTO PROPERTIES (pvalue, pkey) VALUES (?, ?)").prepare();
    update.setString(1, Long.toString(start + blockSize));
    update.setString(2, KEY);
    update.executeUpdate();

    if (firstId == 0)
      firstId = start;
    next = start;
    end = start + blockSize;
  }
}
