package com.welrelor.freedom.patch;

/**
 * Pairs an index name with its ordered columns for PatchDbUtil's index builders.
 */
public class TableIndexDefinition {
   public String name;
   public String[] columns;

   public TableIndexDefinition(String name, String[] cols) {
      this.name = name;
      this.columns = cols;
   }
}
