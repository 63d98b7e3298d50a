package com.welrelor.freedom.support;

/**
 * The support period of this installation does not cover what was asked; the message says why.
 */
public class SupportException extends Exception {
    public SupportException(String message) {
        super(message);
    }
}
