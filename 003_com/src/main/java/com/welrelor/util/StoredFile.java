/*
 * Handle for one named entry in a DiskCache. Opening streams, deleting and moving are all
 * delegated to the cache under the current name. The File is rebuilt from the cache directory and
 * the name on every call, so after a move it points to the new place.
 */
package com.welrelor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class StoredFile {

    DiskCache storage;
    String name;

    public StoredFile(DiskCache storage, String name) {
        this.storage = storage;
        this.name = name;
    }

    public InputStream openInput() throws IOException {
        return storage.openInput(name);
    }

    public OutputStream openOutput() throws IOException {
        return storage.openOutput(name);
    }

    public Reader openReader() throws IOException {
        return storage.openReader(name);
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return new File(storage.getDirectory(), name);
    }

    public String getAbsolutePath2() {
        return getFile().getAbsolutePath();
    }

    public void delete() throws IOException {
        storage.deleteEntry(name);
    }

    public void moveTo(DiskCache newStorage) throws IOException {
        // Moves the entry to another cache under the same name.
        moveTo(newStorage, name);
    }

    public void moveTo(DiskCache newStorage, String newName)
            throws IOException {
        // storage and name are updated only after transferEntry returns, so if it throws, the
        // handle still refers to the old location.
        storage.transferEntry(getFile(), newStorage, newName);
        storage = newStorage;
        name = newName;
    }

    public long getLength() {
        // Uses File.length, which returns 0 for an entry that does not exist.
        return getFile().length();
    }
}
