/*
 * I/O exception that records the date a file was expected to have and the date it actually has, so
 * a caller can compare them.
 */
package com.welrelor.freedom.common;

public class FileChangedException extends FreedomIOException
{
    // Instance Fields
  public long currentDate;
  public long expectedDate;

  public FileChangedException(String s, long expectedDate, long currentDate)
  {
    super(s);
    this.expectedDate = expectedDate;
    this.currentDate = currentDate;
  }
}
