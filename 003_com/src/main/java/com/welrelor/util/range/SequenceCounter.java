/*
 * Hands out single consecutive values across ranges from a RangeSource, pulling a new range once
 * nextValue passes the current end.
 */
package com.welrelor.util.range;

public class SequenceCounter implements SequenceSource {

    RangeSource source;
    long nextValue;
    ByteRange currentRange;

    public SequenceCounter(RangeSource source) throws Exception {
        this.source = source;
        refill();
    }

    protected void refill() throws Exception {
        currentRange = source.nextRange();
        nextValue = currentRange.getStart();
    }

    public synchronized long next() throws Exception {
        if (nextValue > currentRange.getEnd())
            refill();
        return nextValue++;
    }

    /**
     * Returns the value next would give without consuming it, though it may already pull a new
     * range from the source.
     */
    public synchronized long peek() throws Exception {
        if (nextValue > currentRange.getEnd())
            refill();
        return nextValue;
    }
}
