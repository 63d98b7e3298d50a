package com.welrelor.freedom.model;

/**
 * Wrapper class for a long value.
 */
public class IdRef implements Transferable {

  /**
   * A plain long id, made serializable through Transferable.
   */
  private long id;

  public long getId() {
    return id;
  }

  public IdRef(long id) {
    this.id = id;
  }
}
