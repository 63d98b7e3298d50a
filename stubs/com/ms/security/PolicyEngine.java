/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader and com.welrelor.util.security.PermissionGate call.
 */
package com.ms.security;

/**
 * Asserts a permission for the calling code. Outside the Microsoft VM there is no such policy:
 * code runs with the rights of the Java platform, so an assertion changes nothing and a check
 * finds every permission granted.
 */
public class PolicyEngine {

    public static void assertPermission(PermissionID id) {
    }

    public static void checkPermission(PermissionID id) {
    }
}
