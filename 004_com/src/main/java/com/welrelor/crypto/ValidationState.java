package com.welrelor.crypto;

import java.util.Collection;

public class ValidationState {
    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_MATCHED = 1;
    public static final int STATE_MISMATCHED = 2;

    public Collection recipients;
    public int status;

    public ValidationState(final int status) {
        this.status = status;
    }

    // Marks this state as mismatched unless the other has the same status and its recipients are all contained here.
    public void validateAgainst(final ValidationState other) {
        if (other.status != this.status || this.recipients == null
                || other.recipients == null
                || !this.recipients.containsAll(other.recipients)) {
            this.status = STATE_MISMATCHED;
        }
    }
}
