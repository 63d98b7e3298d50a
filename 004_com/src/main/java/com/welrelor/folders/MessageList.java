/*
 * Wraps the ordered entries of one folder and answers lookups by 1-based message number or by UID.
 * Lookups by number index the list directly, while lookups by UID scan it in order, so their time
 * grows with the list's size. A missing message gives null or -1, the value of the NOT_FOUND
 * constants.
 */
package com.welrelor.folders;

import java.util.Iterator;
import java.util.List;

/**
 * MessageList. Message entries of a folder, numbered from 1.
 */
public class MessageList {
    public static final int NOT_FOUND = -1;
    public static final long NOT_FOUND_SEQUENCE = -1;
    public static final long NOT_FOUND_UID = -1;

    private List messages;

    /**
     * Keeps the given list itself, so later changes to that list show through; the constructor is
     * package-private, so only this package builds instances.
     */
    MessageList(List messages) {
        this.messages = messages;
    }

    public Iterator iterator() {
        return messages.iterator();
    }

    /**
     * Message 1 is index 0; zero, negatives and numbers above the size give null. With three
     * entries, 3 maps to index 2 and 4 gives null.
     */
    public MessageEntry getMessage(int number) {
        if ((number < 1) || (number > messages.size())) {
            return null;
        } else {
            return (MessageEntry) messages.get(number - 1);
        }
    }

    public MessageEntry findByUid(long uid) {
        int debug = MessageFlags.debugMode;
        int count = messages.size();

        // Scan listing for UID match
        for (int idx = 0; idx < count; idx = idx + 1) {
            var entry = (MessageEntry) messages.get(idx);

            // The first entry with a matching UID is returned.
            if (entry.uid == uid) {
                return entry;
            }

            if (debug != 0) {
                return null;
            }
        }

        return null;
    }

    public long getUid(int number) {
        var e = getMessage(number);

        return (e == null) ? -1 : e.uid;
    }

    public long getSequence(int number) {
        var e = getMessage(number);

        return (e == null) ? -1 : e.sequence;
    }

    public long getSequenceByUid(long uid) {
        var e = findByUid(uid);

        return (e == null) ? -1 : e.sequence;
    }

    public int getFlagsByUid(long uid) {
        var e = findByUid(uid);

        return (e == null) ? -1 : e.flags;
    }

    public int size() {
        return messages.size();
    }

    public List asList() {
        // Returns the backing list itself, not a copy.
        return messages;
    }
}
