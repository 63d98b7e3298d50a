/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security;

import java.util.HashMap;
import java.util.Map;

/** Permissions being put together, one for each kind. */
public class PermissionDataSet {

    private final Map permissions = new HashMap();

    public void add(PermissionID id, IPermission permission) {
        permissions.put(id, permission);
    }

    public PermissionSet toPermissionSet() {
        return new PermissionSet(permissions);
    }
}
