package com.welrelor.folders;

/**
 * SequenceMatcher. Tests whether a message number lies in a sequence.
 */
public interface SequenceMatcher {
    boolean contains(long sequence);

    boolean contains(int sequence);
}
