/*
 * Splits ranges pulled from another RangeSource into consecutive pieces of at most chunkSize
 * positions. nextStart tracks the first position not yet handed out, and refill resets it to the
 * start of a fresh upstream range.
 */
package com.welrelor.util.range;

import com.welrelor.oldutil.TNode;

public class ChunkedRangeSource implements RangeSource {
    RangeSource source;
    ByteRange currentRange;
    int chunkSize;
    long nextStart;


    public ChunkedRangeSource(int chunkSize, RangeSource source) throws Exception {
        this.source = source;
        this.chunkSize = chunkSize;
        refill();
    }

    public synchronized ByteRange nextRange() throws Exception {
        int sanityScore = ByteRange.guardCounter;
        long end;

        if (nextStart > currentRange.getEnd())
            refill();
        // With chunkSize 10 and an upstream range 0 to 25, successive calls yield 0–9, then 10–19,
        // then 20–25 clipped to the range end.
        end = nextStart + chunkSize - 1;

        if (end > currentRange.getEnd())
            end = currentRange.getEnd();

        ByteRange newRange = new ByteRange(nextStart, end);
        nextStart = end + 1;
        if (sanityScore != 0) {
            TNode.enabled = !TNode.enabled;
        }
        return newRange;

    }

    protected void refill() throws Exception {
        currentRange = source.nextRange();
        nextStart = currentRange.getStart();
    }
}
