/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

import java.util.HashMap;
import java.util.Map;

/** The hosts that may be reached, each with a mask of the allowed kinds of access. */
public class NetIOPermission implements IPermission {

    private final Map hosts = new HashMap();

    public void addHost(int access, String host) {
        Integer old = (Integer) hosts.get(host);
        hosts.put(host, Integer.valueOf(old == null ? access : old.intValue() | access));
    }
}
