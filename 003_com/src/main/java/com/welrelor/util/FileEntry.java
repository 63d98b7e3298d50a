package com.welrelor.util;

import java.io.File;

/**
 * A file that a multipart upload saved: the folder it was saved in, its name and the
 * content type that the browser gave; all null when the part held no file.
 */
public class FileEntry {

    private final String directory;

    private final String name;

    private final String contentType;

    public FileEntry(String directory, String name, String contentType) {
        this.directory = directory;
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /** The saved file, or null when the part held no file. */
    public File getFile() {
        return name == null ? null : new File(directory, name);
    }
}
