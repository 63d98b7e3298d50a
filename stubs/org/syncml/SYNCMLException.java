package org.syncml;

/*
 * Stand-in for org.syncml.SYNCMLException of the SyncML toolkit (org.syncml), which no package registry serves.
 * Failure in building a SyncML document.
 */
public class SYNCMLException extends Exception {

    public SYNCMLException(String message) {
        super(message);
    }
}
