/*
 * Stand-in for the Netscape browser's Java security API (netscape.security), which no package
 * registry serves and no current VM has. Only the member that com.welrelor.util.security.PermissionGate
 * calls.
 */
package netscape.security;

/**
 * Turns on a named privilege for the calling code. Outside the browser there is no such manager:
 * code runs with the rights of the Java platform, so enabling a privilege changes nothing.
 */
public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }
}
