/*
 * Accepts file names whose text after the last dot exactly matches the given extension, with case
 * counting; it is meant for File.list or listFiles.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {

    private String extension;

    public ExtensionFilter(String extension) {
        this.extension = extension;
    }

    public boolean accept(File dir, String name) {
        // With "a.tar.gz" the extension checked is "gz"; a name with no dot is rejected, "name."
        // gives an empty extension, and the directory is ignored.
        int pos = name.lastIndexOf('.');
        if (pos <= -1)
            return false;
        String ext = name.substring(pos + 1);
        return ext.equals(extension);
    }
}
