/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security.permissions;

import com.ms.security.IPermission;

/** Whether files may be read from a file: code base. */
public class FileIOPermission implements IPermission {

    private boolean readFromCodebase;

    public void setCanReadFromFileURLCodebase(boolean allowed) {
        readFromCodebase = allowed;
    }
}
