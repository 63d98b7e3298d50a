/*
 * Serializable directory-listing entry holding a name, a type code, a size and a date. The
 * three-argument constructor sets size to 0, and the four-argument constructor calls it and then
 * stores the given size.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class FreedomFileEntry implements Serializable
{
  /**
   * Type codes for the type field; the constructors do not check that the value passed is one of
   * them.
   */
  final static public int FTYPE_DIRECTORY = 0;
  final static public int FTYPE_FILE = 1;
  final static public int FTYPE_INVALID = 2;

  private String name;
  private long size;
  private int type;
  private long date;

  public FreedomFileEntry(String name, int type, long date)
  {
    this.name = name;
    this.type = type;
    this.date = date;
    this.size = 0;
  }

  public FreedomFileEntry(String name, int type, long size, long date)
  {
    this(name, type, date);
    this.size = size;
  }

  public long getSize()
  {
    return size;
  }

  public String getName()
  {
    return name;
  }

  public int getType()
  {
    return type;
  }

  public long getDate()
  {
    return date;
  }
}
