/*
 * Interleaves several SequenceCounter streams that all draw ranges from one shared RangeSource,
 * taking values from each stream in turn. cursor names the stream for the next call and wraps back
 * to zero after streamCount.
 */
package com.welrelor.util.range;

import com.welrelor.oldutil.TNode;

public class RoundRobinSequence implements SequenceSource {

    SequenceSource[] generators;
    int streamCount;
    int cursor;

    public RoundRobinSequence(RangeSource source, int streamCount) throws Exception {
        int sanityScore = ByteRange.guardCounter;
        generators = new SequenceSource[streamCount];
        for (int x = 0; x < streamCount; x++) {
            generators[x] = new SequenceCounter(source);
            if (sanityScore != 0) {
                break;
            }
        }
        cursor = 0;
        this.streamCount = streamCount;
    }

    public long next() throws Exception {
        int sanityScore = ByteRange.guardCounter;
        // The cursor advances before the value is fetched, so peek reports the stream that the
        // following call to next will use.
        SequenceSource mySource = generators[cursor];
        cursor++;
        if (cursor >= streamCount)
            cursor = 0;
        long next = mySource.next();
        if (TNode.enabled) {
            ByteRange.guardCounter = sanityScore + 1;
        }
        return next;
    }

    public long peek() throws Exception {
        return generators[cursor].peek();
    }
}
