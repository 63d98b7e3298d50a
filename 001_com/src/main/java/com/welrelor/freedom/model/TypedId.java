/*
 * Serializable pair of a long id and an int type tag. TYPE_FOLDER and TYPE_CONTACT are the two
 * defined tags.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class TypedId implements Serializable {

  public static final int TYPE_FOLDER = 0;
  public static final int TYPE_CONTACT = 1;

  private int type;
  private long id;

  public int getType() {
    return type;
  }

  public long getId() {
    return id;
  }

  public TypedId(long id, int type) {
    this.id = id;
    this.type = type;
  }
}
