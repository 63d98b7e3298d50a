/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The fixed permissions given to the classes that a SecurityClassLoader defines. */
public class PermissionSet {

    private final Map permissions;

    PermissionSet(Map permissions) {
        this.permissions = Collections.unmodifiableMap(new HashMap(permissions));
    }
}
