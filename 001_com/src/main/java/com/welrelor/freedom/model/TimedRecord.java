package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A record with a timestamp.
 */
public abstract class TimedRecord implements Serializable
{
  /**
   * Starts at 0 until assigned.
   */
  public long timestamp;
}
