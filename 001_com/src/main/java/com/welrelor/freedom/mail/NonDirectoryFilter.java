/*
 * Accepts every file-system entry except directories; SmtpDaemon uses it to list only spool files.
 */
package com.welrelor.freedom.mail;

import java.io.File;
import java.io.FileFilter;

class NonDirectoryFilter implements FileFilter{
    
    public boolean accept(File pathname) {
        return !pathname.isDirectory();
    }
    
}
