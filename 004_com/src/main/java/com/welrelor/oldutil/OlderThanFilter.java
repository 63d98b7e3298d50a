/*
 * Accepts files last modified strictly before the cutoff, in epoch milliseconds; File.lastModified
 * reports 0 for missing files.
 */
package com.welrelor.oldutil;

import java.io.File;
import java.io.FileFilter;

public class OlderThanFilter implements FileFilter {

    long cutoff;

    public OlderThanFilter(long cutoff) {
        this.cutoff = cutoff;
    }

    public boolean accept(File file) {
        return file.lastModified() < cutoff;
    }

}
