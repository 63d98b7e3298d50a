package com.welrelor.util;

import java.io.File;

/**
 * A file of a multipart upload as FileUploadHandler saved it: the folder it went to, its name
 * and its content type (all null for a file field that was left empty).
 */
public class UploadedFile {

    private String dir;
    private String fileName;
    private String contentType;

    public UploadedFile(String dir, String fileName, String contentType) {
        this.dir = dir;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    /** The saved file, or null if nothing was uploaded. */
    public File getFile() {
        if (dir == null || fileName == null) {
            return null;
        }
        return new File(dir, fileName);
    }
}
