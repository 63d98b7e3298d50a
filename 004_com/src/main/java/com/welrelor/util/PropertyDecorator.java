package com.welrelor.util;

public interface PropertyDecorator {

  /**
   * @return the object decorated by this instance
   */
  public Object getPropertyDecoratedObject();

}
