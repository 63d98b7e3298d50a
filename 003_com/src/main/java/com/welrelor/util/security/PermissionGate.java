/*
 * Runs a GuardedAction after asking the host browser's security API for the privileges named by
 * bit flags. initialize reads the runtime's extra property and sets the static host flags that
 * runWithPermissions checks on every call. Until initialize has run, both flags are false, so
 * actions run with no privilege request.
 */
package com.welrelor.util.security;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.RuntimeVersion;

public class PermissionGate
{
    /**
     * Flags combine with |, for example FILE_ACCESS | SOCKET_ACCESS = 17.
     */
    public static final int FILE_ACCESS = 1;
    public static final int EXEC_ACCESS = 2;
    public static final int PROPERTY_ACCESS = 4;
    public static final int NETWORK_ACCESS = 8;
    public static final int SOCKET_ACCESS = 16;
    public static final int THREAD_ACCESS = 32;
    /**
     * -1 has every bit set, so every flag test below passes for it.
     */
    public static final int ALL_ACCESS = -1;
    private static boolean netscapeHost;
    private static boolean microsoftHost;
    /**
     * Public and mutable; initialize reads it and may flip it, and it decides whether runMicrosoft
     * stops after the SYSTEM assertion.
     */
    public static boolean strictMode;

    private static String[] strings = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    public PermissionGate() {
        ;
    }

    public static boolean isNetscape() {
        return netscapeHost;
    }

    public static boolean isMicrosoft() {
        return microsoftHost;
    }

    /**
     * If both host flags are set, the Netscape path wins.
     */
    public static Object runWithPermissions(GuardedAction action, int permissionFlags)
        throws PermissionException, Exception
    {
        if (PermissionGate.isNetscape()) {
            return PermissionGate.runNetscape(action, permissionFlags);
        } else if (PermissionGate.isMicrosoft()) {
            return PermissionGate.runMicrosoft(action, permissionFlags);
        } else {
            return action.execute();
        }
    }

    private static Object runNetscape(GuardedAction action, int permissionFlags)
        throws PermissionException, Exception
    {
        try {
            // SOCKET_ACCESS and THREAD_ACCESS each enable two privileges; the others enable one.
            if ((permissionFlags & FILE_ACCESS) != 0) netscape.security.PrivilegeManager.enablePrivilege(strings[6]);
            if ((permissionFlags & EXEC_ACCESS) != 0) netscape.security.PrivilegeManager.enablePrivilege(strings[2]);
            if ((permissionFlags & NETWORK_ACCESS) != 0) netscape.security.PrivilegeManager.enablePrivilege(strings[1]);
            if ((permissionFlags & PROPERTY_ACCESS) != 0) netscape.security.PrivilegeManager.enablePrivilege(strings[7]);
            if ((permissionFlags & SOCKET_ACCESS) != 0) {
                netscape.security.PrivilegeManager.enablePrivilege(strings[4]);
                netscape.security.PrivilegeManager.enablePrivilege(strings[0]);
            }
            if ((permissionFlags & THREAD_ACCESS) != 0) {
                netscape.security.PrivilegeManager.enablePrivilege(strings[8]);
                netscape.security.PrivilegeManager.enablePrivilege(strings[5]);
            }
            return action.execute();
        } catch (Exception e) {
            // Only exceptions whose class name starts with a given prefix become
            // PermissionException; all others, including the action's own, are rethrown unchanged.
            if (e.getClass().getName().startsWith(strings[3]))
                throw new PermissionException(e);
            else
                throw e;
        }
    }

    private static Object runMicrosoft(GuardedAction action, int permissionFlags)
        throws PermissionException, Exception
    {
        // Any nonzero mask passes this test: flags = 1 gives 1 & -1 = 1, so SYSTEM is asserted
        // and, outside strictMode, the action runs at once; flags = 0 skips every assertion.
        if ((permissionFlags & ALL_ACCESS) != 0) {
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
            if (!PermissionGate.strictMode) {
                return action.execute();
            }
        }
        // Reached only in strictMode or with no flags, so the specific assertions are added after
        // SYSTEM.
        if ((permissionFlags & FILE_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
        if ((permissionFlags & EXEC_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
        if ((permissionFlags & NETWORK_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
        if ((permissionFlags & PROPERTY_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
        if ((permissionFlags & SOCKET_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
        if ((permissionFlags & THREAD_ACCESS) != 0)
            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.THREAD);
        return action.execute();
    }

    public static void initialize()
        throws Exception
    {
        // Snapshot of strictMode taken before anything below changes it.
        boolean debug = PermissionGate.strictMode;
        String extra = RuntimeVersion.getInstance().getExtraProperty();
        System.out.println(strings[10] + extra);
        boolean checkMicrosoft = true;
        // On a Netscape match outside strictMode the Microsoft test is skipped; in strictMode
        // TNode.enabled is flipped instead and the Microsoft test still runs, so both flags can
        // end up set.
        if (extra.startsWith(strings[11])) {
            PermissionGate.netscapeHost = true;
            if (debug) {
                TNode.enabled = !TNode.enabled;
            } else {
                checkMicrosoft = false;
            }
        }
        if (checkMicrosoft && extra.startsWith(strings[9])) {
            PermissionGate.microsoftHost = true;
        }
        if (PermissionGate.netscapeHost) {
            // request all permissions, even if we don't use them
            runWithPermissions(
                new GuardedAction() {
                    public Object execute()
                        throws Exception
                    {
                        return null;
                    };
                }, ALL_ACCESS);
        }

        if (PermissionGate.microsoftHost) {
            // Runs the permission checks inside the granted block; any failure propagates out of
            // initialize.
            PermissionGate.runWithPermissions(
                new GuardedAction() {
                    public Object execute()
                        throws Exception
                    {
                        boolean debug = PermissionGate.strictMode;
                        com.ms.security.PolicyEngine.checkPermission(com.ms.security.PermissionID.FILEIO);
                        com.ms.security.PolicyEngine.checkPermission(com.ms.security.PermissionID.EXEC);
                        com.ms.security.PolicyEngine.checkPermission(com.ms.security.PermissionID.NETIO);
                        com.ms.security.PolicyEngine.checkPermission(com.ms.security.PermissionID.PROPERTY);
                        com.ms.security.PolicyEngine.checkPermission(com.ms.security.PermissionID.THREAD);

                        // When TNode.enabled is set, strictMode becomes the opposite of its value
                        // at the start of this action.
                        if (TNode.enabled) {
                            PermissionGate.strictMode = !debug;
                        }
                        return null;
                    }
                }, ALL_ACCESS
            );
        }
    }

    // Decoding of the scrambled string constants
    private static char[] prepare(String s) {
        // Same one-char step as the other classes, with 0x16.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The key cycles every five chars, so i = 5 uses key 82 again.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 82; break;
                case 1: key = 120; break;
                case 2: key = 62; break;
                case 3: key = 47; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
