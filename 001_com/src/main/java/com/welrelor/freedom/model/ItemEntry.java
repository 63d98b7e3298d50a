package com.welrelor.freedom.model;

/**
 * An entry in an item list.
 */
public class ItemEntry extends Timestamp2 {

  private String[] labels;
  private int level;
  private int accessFlags;


  public int getAccessFlags() {
    return accessFlags;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Returns the labels attribute of the ItemEntry object
   *
   * @return The labels value
   */
  public String[] getLabels() {
    return labels;
  }

  /**
   * time goes to Timestamp2. The labels array is stored as passed, so a caller's later changes
   * show through getLabels.
   */
  public ItemEntry(long time, String[] labels, int level, int accessFlags) {
    super(time);
    this.labels = labels;
    this.level = level;
    this.accessFlags = accessFlags;
  }
}
