package com.welrelor.freedom.model;

import java.io.Serializable;
import java.util.Vector;

/**
 * A datum's record id with the trees of its children, as Datum.toTree builds it.
 */
public class DatumNode implements Serializable
{
  private final long id;
  private final Vector children = new Vector();

  public DatumNode(long id)
  {
    this.id = id;
  }

  public void addChild(DatumNode child)
  {
    children.addElement(child);
  }
}
