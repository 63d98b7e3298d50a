/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

/** Whether other threads and thread groups may be reached. */
public class ThreadPermission implements IPermission {

    private boolean threads;
    private boolean threadGroups;

    public void setUnrestrictedThreadAccess(boolean allowed) {
        threads = allowed;
    }

    public void setUnrestrictedThreadGroupAccess(boolean allowed) {
        threadGroups = allowed;
    }
}
