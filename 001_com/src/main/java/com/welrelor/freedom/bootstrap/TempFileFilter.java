/*
 * Rejects file names ending in "._DNFSTemp", "._DNFSCheck" (the suffix used for FileHandle check
 * paths) or "._DNFSLock", and accepts all others; the directory is not looked at.
 */
package com.welrelor.freedom.bootstrap;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Excludes temporary, check and lock files.
 */
class TempFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        boolean accepted = true;

        if (name.endsWith("._DNFSTemp")) accepted = false;
        else if (name.endsWith("._DNFSCheck")) accepted = false;
        else if (name.endsWith("._DNFSLock")) accepted = false;

        return accepted;
    }

    TempFileFilter(FileStore store) {
    }
}
