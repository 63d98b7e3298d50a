/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

/** Which members may be reached by reflection: bit masks of the allowed class groups. */
public class ReflectionPermission implements IPermission {

    private int publicAccess;
    private int declaredAccess;

    public void setAllowedPublicAccess(int mask) {
        publicAccess = mask;
    }

    public void setAllowedDeclaredAccess(int mask) {
        declaredAccess = mask;
    }
}
