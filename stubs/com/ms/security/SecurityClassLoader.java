/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security;

import java.util.HashMap;
import java.util.Map;

/** A class loader that defines classes with a set of permissions. */
public abstract class SecurityClassLoader extends ClassLoader {

    private final Map permissionsByClass = new HashMap();

    protected SecurityClassLoader() {
        super();
    }

    /** Defines the class and records the permissions it was given. */
    protected Class defineClass(String name, byte[] data, int offset, int length, PermissionSet permissions,
            Object principal) {
        Class c = defineClass(name, data, offset, length);
        permissionsByClass.put(c, permissions);
        return c;
    }
}
