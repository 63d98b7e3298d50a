/*
 * Callback that processes one parsed Message2 and may throw.
 */
package com.welrelor.freedom.attributes;

public interface Handler {
    void handle(Message2 message) throws Exception;
}
