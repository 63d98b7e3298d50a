/*
 * Serializable holder tying an id and a value to an owning node.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class ContextEntry implements Serializable
{
  public long id;
  public Object value;
  public TreeNode owner;
}
