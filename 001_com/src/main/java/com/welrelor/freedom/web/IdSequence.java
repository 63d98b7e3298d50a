/*
 * Assigns numeric ids per string key from a counter starting at 100, caching each assignment in an
 * ExpiringCache.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.ExpiringCache;

import java.io.Serializable;

class IdSequence
  implements Serializable
{
  private long nextId = 100L;
  private ExpiringCache idCache;

  /**
   * Synchronized so two threads never take the same counter value. For example, keys a, b, a give
   * 100, 101, 100 while a's entry is still cached.
   */
  synchronized long nextIdFor(String key)
  {
    Long id = (Long)this.idCache.get(key);

    if (id == null) {
      id = new Long(this.nextId++);
      this.idCache.put(key, id, 1L);
    }
    return id.longValue();
  }

  IdSequence() {
    this.idCache = new ExpiringCache(100L);
  }
}
