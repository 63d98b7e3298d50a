/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader and com.welrelor.util.security.PermissionGate call.
 */
package com.ms.security;

/** Names a kind of permission. */
public class PermissionID {

    public static final PermissionID SYSTEM = new PermissionID("system");
    public static final PermissionID PROPERTY = new PermissionID("property");
    public static final PermissionID REFLECTION = new PermissionID("reflection");
    public static final PermissionID UI = new PermissionID("ui");
    public static final PermissionID FILEIO = new PermissionID("fileio");
    public static final PermissionID NETIO = new PermissionID("netio");
    public static final PermissionID THREAD = new PermissionID("thread");
    public static final PermissionID EXEC = new PermissionID("exec");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }
}
