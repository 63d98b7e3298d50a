/*
 * Serializable Transferable holder that returns the same ItemEntry array its constructor received.
 */
package com.welrelor.freedom.model;

public class ItemSet implements Transferable {

  private ItemEntry[] items;

  public ItemEntry[] getItems() {
    return items;
  }

  public ItemSet(ItemEntry[] items) {
    this.items = items;
  }
}
