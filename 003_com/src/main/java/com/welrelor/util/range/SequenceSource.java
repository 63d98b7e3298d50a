/*
 * Yields long values in order, and peek shows the next one without taking it.
 */
package com.welrelor.util.range;

public interface SequenceSource {
    public long next() throws Exception;

    public long peek() throws Exception;
}
