package com.welrelor.util.text;

import java.io.IOException;

/**
 * An object that writes its content to a ValueWriter.
 */
public interface Writable {
    void write(ValueWriter stream) throws IOException;
}
