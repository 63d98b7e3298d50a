package com.welrelor.freedom.web;

import com.welrelor.util.ObjectCache;

import java.io.Serializable;

/**
 * Allocates numeric identifiers for string keys.
 */
class KeyIdAllocator implements Serializable {

   private long nextId = 100L;
   private ObjectCache idCache = new ObjectCache(100L);

   /**
    * Create or get the id for a key.
    * @param key the key for which an id is required
    * @return value the identifier for this key
    */
   synchronized long getOrCreateId(String key) {
      Long value = (Long)idCache.get(key);
      if (value == null) {
         value = new Long(nextId++);
         idCache.put(key, value, 1L);
      }
      return value.longValue();
   }

}
