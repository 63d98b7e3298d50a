package com.welrelor.util.text;

import java.io.IOException;

/**
 * Reads the values that a ValueWriter wrote, in the same order.
 */
public interface ValueReader {
    int readInt() throws IOException;

    long readLong() throws IOException;

    short readShort() throws IOException;

    byte readByte() throws IOException;

    char readChar() throws IOException;

    boolean readBoolean() throws IOException;

    String readString() throws IOException;
}
