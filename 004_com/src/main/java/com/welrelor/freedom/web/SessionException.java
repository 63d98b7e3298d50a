package com.welrelor.freedom.web;

/**
 * Thrown when a request has no session, or the session lacks a value that the request needs.
 */
public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }
}
