/*
 * One table column: its name, which toString yields for SQL text, and whether updates assign it.
 */
package com.welrelor.data;

public class Column {
   public String name;
   public boolean updatable;

   public String toString() {
      return this.name;
   }
}
