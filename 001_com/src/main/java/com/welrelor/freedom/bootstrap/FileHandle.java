/*
 * Builds and parses the names of temporary file handles. A handle is the path with a dot inserted
 * after its slash, then a dot, a numeric id from the registry digest, and the directory or file
 * temp suffix; its check path appends "._DNFSCheck". The parsing constructor reverses this: it
 * reads isDirectory from the suffix, removes the suffix and the id segment, and removes the
 * inserted dot.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.model.InternalServerException;

/**
 * class represents a summary of the contents of a file handle.
 */
class FileHandle {
    private final FileStore store;
    String handle;
    String checkPath;
    String path;
    boolean locked;
    boolean isDirectory;


    private String getCheckPath()
            throws Exception {
        return handle + "._DNFSCheck";
    }


    private String getPathFromHandle()
            throws Exception {

        int suffixLength;
        // The suffix decides isDirectory for a parsed handle; a name ending in neither suffix is
        // rejected.
        if (handle.endsWith(FileStore.dirTempSuffix)) {
            suffixLength = FileStore.dirTempSuffixLength;
            isDirectory = true;
        } else if (handle.endsWith(FileStore.fileTempSuffix)) {
            suffixLength = FileStore.fileTempSuffixLength;
            isDirectory = false;
        } else {
            throw new InternalServerException("Bad file handle: " + handle);
        }

        int endIndex = handle.length() - suffixLength;
        String hiddenHandle = handle.substring(0, endIndex);

        // After the suffix is removed, for example "X.123" becomes "X": the text from the last dot
        // on is the id. A name with no dot has no id segment and is rejected.
        int lastDotIndex = hiddenHandle.lastIndexOf('.');
        if (lastDotIndex == -1) {
            throw new InternalServerException("Bad file handle: " + handle);
        }
        hiddenHandle = hiddenHandle.substring(0, lastDotIndex);
        return store.stripDotSegment(hiddenHandle);
    }


    FileHandle(FileStore store, String path, boolean isDirectory, boolean locked) throws Exception {
        this.store = store;
        this.path = path;
        this.locked = locked;
        this.isDirectory = isDirectory;

        // A fresh id is taken on each call, so two handles for the same path get different names.
        long hash = ServiceRegistry.getDigest().nextId();
        String suffix = isDirectory ? FileStore.dirTempSuffix : FileStore.fileTempSuffix;
        // The path must contain a slash, where the extra dot is inserted.
        if (path.lastIndexOf('/') == -1) {
            throw new InternalServerException("Bad file path: " + path);
        }
        StringBuffer buf = new StringBuffer();
        buf.append(store.insertDotAfterSlash(path));
        buf.append('.');
        buf.append(hash);
        buf.append(suffix);

        this.handle = buf.toString();
        this.checkPath = getCheckPath();
    }


    FileHandle(FileStore store, String filehandle)
            throws Exception {

        this.store = store;
        this.handle = filehandle;
        this.path = getPathFromHandle();
        this.checkPath = getCheckPath();
    }
}
