package com.selsabex.rules;

/**
 * The domain publishes no SPF record, or the text found is no SPF record.
 */
public class NoRecordException extends Exception {

    public NoRecordException(String message) {
        super(message);
    }
}
