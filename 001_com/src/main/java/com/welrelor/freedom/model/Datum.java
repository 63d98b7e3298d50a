package com.welrelor.freedom.model;

/**
 * Simple identity based tree structure.
 */
public class Datum extends app.common.TreeNode {

  /**
   * Copied into TreeNode's id by restoreFrom. Children are matched by position.
   */
  protected long value;

  public long getValue() {
    return value;
  }

  public Datum(long id) {
    this.value = id;
  }
}
