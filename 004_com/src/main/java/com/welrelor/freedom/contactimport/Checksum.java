/*
 * Thin CRC32 subclass: feed adds bytes to the running checksum, and getChecksum reads its current
 * value.
 */
package com.welrelor.freedom.contactimport;

import java.util.zip.CRC32;

public class Checksum
        extends CRC32 {

    public Checksum() {
    }

    public void feed(byte[] data) {
        super.update(data);
    }

    public long getChecksum() {
        return super.getValue();
    }
}
