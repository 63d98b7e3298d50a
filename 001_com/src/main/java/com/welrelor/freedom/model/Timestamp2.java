package com.welrelor.freedom.model;

public class Timestamp2 implements Transferable {
  private long time;

  /**
   * Returns the time.
   * @return long
   */
  public long getTime() {
    return time;
  }

  /**
   * Wraps a long time value as a Transferable object.
   */
  public Timestamp2(long timestamp) {
    time = timestamp;
  }
}
