package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FlatteningIterator implements Iterator
{
  private Object nextValue;
  private Iterator current;
  private boolean fresh;

  /**
   * Creates an iterator over the given main iterator.
   */
  public FlatteningIterator(Iterator main)
  {
    this.current = main;
    this.fresh = true;
  }

  /**
   * Same as the single-argument constructor; the flag is ignored.
   */
  public FlatteningIterator(Iterator main, boolean anyNumberToIde)
  {
    this(main);
  }

  /**
   * Maps each element. An Iterator result is expanded in place, a null
   * result is skipped, any other value is returned as is.
   */
  protected abstract Object expand(Object nextNodeValue);

  private void advance()
  {
    this.nextValue = null;
    while (this.nextValue == null &&
           current.hasNext())
    {
      this.nextValue = current.next();
      nextValue = expand(nextValue);
      if (nextValue instanceof Iterator)
      {
        this.current = new ChainedIterator((Iterator)nextValue, this.current);
        this.nextValue = null;
      }
    }
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public boolean hasNext()
  {
    if (this.fresh)
    {
      advance();
      this.fresh = false;
    }

    return nextValue != null;
  }

  public Object next() throws NoSuchElementException
  {
    if (this.fresh)
    {
      advance();
      this.fresh = false;
    }

    if (this.nextValue == null)
      throw new NoSuchElementException();

    Object toReturn = this.nextValue;
    advance();

    return toReturn;
  }
}
