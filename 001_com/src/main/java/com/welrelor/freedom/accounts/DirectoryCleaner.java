package com.welrelor.freedom.accounts;

import app.common.FileUtil;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;

/**
 * Batch job of Registrar.removeUser: deletes the user's directory (its virtual root key) under
 * each of the registrar's root paths, as the registrar made them at registration.
 */
class DirectoryCleaner implements ThrowingRunnable
{
    private final Registrar registrar;
    private final String pathName;

    DirectoryCleaner(Registrar registrar, String pathName)
    {
        this.registrar = registrar;
        this.pathName = pathName;
    }

    public void run() throws Exception
    {
        for (int i = 0; i < registrar.rootPaths.length; i++) {
            File dir = new File(registrar.rootPaths[i], pathName);
            if (dir.isDirectory()) {
                FileUtil.deleteRecursive(dir);
            }
        }
    }
}
