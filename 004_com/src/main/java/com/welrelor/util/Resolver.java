package com.welrelor.util;

/**
 * Simple interface to be implemented by anything which has to resolve names into Java
 * objects. No restriction is placed on how names are resolved, or on the kinds of
 * objects which they resolve to.
 */
public interface Resolver {
    /**
     * Attempts to resolve the specified name.
     */
    public Object resolve(String name) throws Exception;
}
