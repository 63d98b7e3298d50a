/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

import java.util.ArrayList;
import java.util.List;

/** Which system properties may be read: those with an allowed suffix. */
public class PropertyPermission implements IPermission {

    private final List suffixes = new ArrayList();

    public void addAllowedSuffix(String suffix) {
        suffixes.add(suffix);
    }
}
