/*
 * Adapts an iterator of UserSession objects into one yielding each session's username, unchanged
 * in order; remove is unsupported.
 */
package com.welrelor.freedom.net;

import java.util.Iterator;

/**
 Iterator returning the usernames of an iterator over UserSession objects.
 */
class UsernameIterator implements Iterator {
  private Iterator iterator;

  /**
   * The engine and Marker arguments are ignored; only the session iterator is kept for delegation.
   */
  UsernameIterator(XmppEngine engine, Iterator iterator, Marker marker) {
    this(engine, iterator);
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public Object next() {
    return ((UserSession) iterator.next()).getUsername();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  private UsernameIterator(XmppEngine engine, Iterator iterator) {
    this.iterator = iterator;
  }
}
