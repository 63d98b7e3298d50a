package com.calmezo.io;

import java.io.IOException;

/*
 * Stand-in for com.calmezo.io.AuthenticationException of the SyncML server engine (com.calmezo), which no package registry serves.
 * Refused sign-in to a data store.
 */
public class AuthenticationException extends IOException {

    public AuthenticationException(String message) {
        super(message);
    }
}
