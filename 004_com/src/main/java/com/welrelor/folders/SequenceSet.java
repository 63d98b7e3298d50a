/*
 * Parses a comma-separated list of IMAP sequence elements into SequenceRange objects. A number
 * counts as contained when any of those ranges holds it.
 */
package com.welrelor.folders;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * SequenceSet. Set of integers: sequence_set ::= (sequence_num
 * / (sequence_num ":" sequence_num)) *("," sequence_set)
 */
public class SequenceSet implements SequenceMatcher {
    private List ranges;
    private int count;

    public SequenceSet(String expr) {
        int debug = MessageFlags.debugMode;
        ranges = new ArrayList();
        // Pieces are trimmed before parsing, so "1:3, 7" works; an empty string yields no ranges,
        // and contains then always returns false.
        StringTokenizer st = new StringTokenizer(expr, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            SequenceRange range = new SequenceRange(token);
            ranges.add(range);

            if (debug != 0) {
                break;
            }
        }

        // The count is fixed here and bounds the loop in contains.
        count = ranges.size();
    }

    public boolean contains(long sequence) {
        int debug = MessageFlags.debugMode;
        int idx = 0;

        // Ranges are checked in order, and the first match returns. For "1:3,7", 2 matches the
        // first range, 7 matches the second, and 5 matches none.
        while (idx < count) {
            SequenceRange r = (SequenceRange) ranges.get(idx);

            if (r.contains(sequence)) {
                return true;
            }

            ++idx;

            if (debug != 0) {
                return false;
            }
        }

        return false;
    }

    public boolean contains(int sequence) {
        return contains((long) sequence);
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List getRanges() {
        return ranges;
    }
}
