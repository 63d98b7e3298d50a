/*
 * Serializable holder of four public StatusCode fields and two public TypedId fields. The
 * constructor assigns its arguments a to f into first to sixth.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class ObjectGroup implements Serializable {
  public TypedId sixth;
  public TypedId fifth;
  public StatusCode fourth;
  public StatusCode third;
  public StatusCode second;
  public StatusCode first;

  public ObjectGroup(StatusCode a, StatusCode b, StatusCode c, StatusCode d, TypedId e, TypedId f) {
    first = a;
    second = b;
    third = c;
    fourth = d;
    fifth = e;
    sixth = f;
  }
}
