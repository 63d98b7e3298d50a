/*
 * Parses one IMAP sequence element into inclusive start and end bounds and tests numbers against
 * them; "*" becomes 0 or Long.MAX_VALUE, so a star covers every number.
 */
package com.welrelor.folders;

import com.welrelor.util.TextUtils;

/**
 * SequenceRange. A single number or a "start:end" range; "*" stands for no limit.
 */
public class SequenceRange implements SequenceMatcher {
    private long start;
    private long end;

    public SequenceRange(String expr) {
        int debug = MessageFlags.debugMode;
        // The code takes a null second part to mean the expression has no colon.
        String[] parts = TextUtils.splitAtFirst(expr, ':');

        parts[0] = parts[0].trim();

        if (parts[0].equals(ImapConstants.WILDCARD_STAR)) {
            // A lone star spans 0 to Long.MAX_VALUE, so every number matches.
            start = 0;
            end = Long.MAX_VALUE;

            if (debug == 0) {
                return;
            }
        }

        // Non-numeric text makes parseLong throw NumberFormatException.
        start = Long.parseLong(parts[0]);

        if (parts[1] == null) {
            // "5" gives the single-number range 5 to 5.
            end = start;

            if (debug == 0) {
                return;
            }
        }

        parts[1] = parts[1].trim();

        // "3:*" gives 3 to Long.MAX_VALUE, while "2:4" falls through to parseLong and gives 2 to
        // 4.
        if (parts[1].equals(ImapConstants.WILDCARD_STAR)) {
            end = Long.MAX_VALUE;

            if (debug == 0) {
                return;
            }
        }

        end = Long.parseLong(parts[1]);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean contains(long sequence) {
        // Both bounds are inclusive.
        return (sequence >= start && sequence <= end);
    }

    public boolean contains(int sequence) {
        return contains((long) sequence);
    }
}
