package com.welrelor.freedom.model;

/**
 * Fixed-size storage for a series of timed values.
 */
public class TimeSeries implements Transferable
{
  /**
   * Marked transient, so it is left out of any Java-serialized form.
   */
  transient int cursor;
  
  private long[] times;
  private long[] values;
  private int[] ids;
  
  /** The number of entries. */
  public int size()
  {
    // Returns the capacity, not how many entries were added. Unused slots read as 0.
    return times.length;
  }
  
  /** Returns 0 past the end. */
  public int idAt(int pos)
  {
    // A negative pos still throws ArrayIndexOutOfBoundsException.
    if (pos >= times.length)
      return 0;
    return ids[pos];
  }
  
  
  /** Returns 0 past the end. */
  public long valueAt(int pos)
  {
    if (pos >= times.length)
      return 0L;
    return values[pos];
  }
  
  /** Returns 0 past the end. */
  public long timeAt(int pos)
  {
    if (pos >= times.length)
      return 0L;
    return times[pos];
  }
  
  /**
   * Adds an entry; ignored once the series is full.
   */
  public void add(long delta, long end, int id)
  {
    // Once cursor reaches the capacity, further entries are dropped without an error.
    if (times.length <= cursor)
      return;
    values[cursor] = delta;
    ids[cursor] = id;
    // cursor advances only after all three arrays are written for this slot.
    times[cursor++] = end;
  }
  
  public TimeSeries(int size)
  {
    values = new long[size];
    times = new long[size];
    ids = new int[size];
    cursor = 0;
  }
}
