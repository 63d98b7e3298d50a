/*
 * Single no-argument hook with no result, as passed to RecordSession.addCallback.
 */
package com.welrelor.db;

public interface Callback {

    public void run();
}
