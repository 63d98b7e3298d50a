package com.calmezo.io.datastore;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Stand-in for com.calmezo.io.datastore.DataElementOutputStream of the SyncML server engine (com.calmezo), which no package registry serves.
 * The stream that writes the content of a data element; a subclass keeps the bytes.
 */
public abstract class DataElementOutputStream extends OutputStream {

    private final DataElement element;

    private boolean closed;

    public DataElementOutputStream(DataElement element) {
        this.element = element;
    }

    public DataElement getDataElement() {
        return element;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        closed = true;
    }
}
