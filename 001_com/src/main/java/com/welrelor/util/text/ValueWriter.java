package com.welrelor.util.text;

import java.io.IOException;

/**
 * Writes simple values one after the other, for a ValueReader to read back.
 */
public interface ValueWriter {
    void writeInt(int v) throws IOException;

    void writeLong(long v) throws IOException;

    void writeShort(short v) throws IOException;

    void writeByte(byte v) throws IOException;

    void writeChar(char v) throws IOException;

    void writeBoolean(boolean v) throws IOException;

    void writeString(String v) throws IOException;
}
