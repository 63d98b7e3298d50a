/*
 * Gives each thread its own HashMap behind one shared ThreadLocal, created on first use by
 * initialValue; the static methods always act on the calling thread's map.
 */
package com.welrelor.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalMap extends ThreadLocal {
    
    private static ThreadLocalMap instance = new ThreadLocalMap();

    protected synchronized Object initialValue() {
        return new HashMap();
    }

    public static Object getValue(Object key) {
        return currentMap().get(key);
    }
    
    public static Object putValue(Object key, Object value) {
        return currentMap().put(key, value);
    }

    public static Object removeValue(Object key) {
        return currentMap().remove(key);
    }
    
    public static void clearValues() {
        currentMap().clear();
    }

    private static Map currentMap() {
        return (Map)instance.get();
    }

    public static Object snapshot() {
        return new HashMap(currentMap());
    }

    /**
     * Takes a copy from snapshot and refills the thread's existing map in place instead of
     * swapping it.
     */
    public static void restore(Object map) {
        Map m = (Map)map;
        Map current = currentMap();
        current.clear();
        current.putAll(m);
    }

}
