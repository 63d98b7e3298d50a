/*
 * Checked exception whose message ClientSession writes back to the client as a tagged reply line.
 */
package com.welrelor.folders;

public class ResponseException extends Exception {
    public ResponseException(String s) {
        super(s);
    }
}
