/*
 * Turns a tagged-list string into an iterator over its entries plus their count, both exposed as
 * public fields.
 */
package com.valnorel.jsp.beans;

import com.welrelor.util.TaggedListCodec;

import java.util.Iterator;

public class PreferenceIteratorBean
{
  public Iterator iterator;
  public int size;
  
  public void setSourceBean(String tli)
    throws Exception
  {
    this.iterator = TaggedListCodec.entries(tli);
    this.size = TaggedListCodec.count(tli);
  }
}
