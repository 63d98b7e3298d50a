/*
 * Gives each thread its own HashMap through one shared ThreadLocal, so values stored by one thread
 * are never seen by another.
 */
package com.welrelor.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalMap extends ThreadLocal
{
   private static ThreadLocalMap instance = new ThreadLocalMap();

   /**
    * Runs the first time a thread accesses the map, creating that thread's own map.
    */
   protected synchronized Object initialValue()
   {
      return new HashMap();
   }
   
   public static Object lookup(Object key)
   {
      return ((Map)instance.get()).get(key);
   }
   
   /**
    * Returns the key's previous value, or null if it had none.
    */
   public static Object store(Object key, Object value)
   {
      return ((Map)instance.get()).put(key, value);
   }
   
   public static Object discard(Object key)
   {
      return ((Map)instance.get()).remove(key);
   }

   /** store under the name that 003_com's callers use. */
   public static Object putValue(Object key, Object value)
   {
      return store(key, value);
   }
}
