/*
 * Holds a column's name and required flag; prints as its name.
 */
package com.welrelor.db;

  public class ColumnInfo
    {
    public String name;
    public boolean required;

    public String toString()
      {
      return name;
      }
    }
