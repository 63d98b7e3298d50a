/*
 * Supplies ByteRange values one at a time to the chunking and counting consumers.
 */
package com.welrelor.util.range;

public interface RangeSource {
    public ByteRange nextRange() throws Exception;
}
