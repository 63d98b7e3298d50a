/*
 * Localized error raised when a folder or one of its ancestors is locked; it also exposes the lock
 * owner, folder and lock start as public fields.
 */
package com.welrelor.freedom.model;

public class FolderLockedException extends ResourceException
{
    public long lockedSince;

    public String lockOwner;

    public String lockedFolder;

    public FolderLockedException(String owner, String folder, long since)
    {
        // The argument order matters: the folder fills {0} and the owner fills {1}.
        super("{0} or a parent folder is currently locked by user {1}", new Object[] {
            folder, owner
        });
        lockOwner = owner;
        lockedFolder = folder;
        lockedSince = since;
    }
}
