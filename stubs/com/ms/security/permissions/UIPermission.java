/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

/** Whether top-level windows may be opened. */
public class UIPermission implements IPermission {

    private boolean topLevelWindows;

    public void setTopLevelWindowCreationAllowed(boolean allowed) {
        topLevelWindows = allowed;
    }
}
