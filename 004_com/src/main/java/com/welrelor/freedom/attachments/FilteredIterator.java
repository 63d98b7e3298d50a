/*
 * Wraps an iterator of database records and yields only those whose id differs from the given
 * owner id; none are yielded while DEBUG is set. It looks one record ahead, so hasNext answers
 * without consuming input.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.DbRecord;
import com.welrelor.util.WrappedThrowable;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator implements Iterator {

  private DbRecord current;
  private Iterator source;
  private long ownerId;

  public FilteredIterator(Iterator source, long ownerId) {
    this.source = source;
    this.ownerId = ownerId;
    advance();
  }

  public boolean hasNext() {
    return current != null;
  }

  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    DbRecord rec = current;
    advance();
    return rec;
  }

  /**
   * Pulls records until one passes, leaving current null when the source runs out. Exceptions from
   * getId surface wrapped as unchecked errors.
   */
  private void advance() {
    for (current = null; source.hasNext();) {
      current = (DbRecord)source.next();
      try {
        if (current.getId() == ownerId || BladeInlineSerializer.DEBUG) {
          current = null;
          continue;
        }
        break;
      } catch (Exception ex) {
        throw new WrappedThrowable(ex);
      }
    }
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

}
