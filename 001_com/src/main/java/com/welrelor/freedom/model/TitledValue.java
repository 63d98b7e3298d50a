package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A key value is a unique id that refers to a value. A friendly
 * representation of this value is known as the title.
 */
public class TitledValue implements Serializable {
  /**
   * Public fields, all null until assigned.
   */
  public String key, value, title;
}
